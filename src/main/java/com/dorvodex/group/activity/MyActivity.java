package com.dorvodex.group.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dorvodex.AppResources;
import com.dorvodex.activity.BaseActivity;
import com.dorvodex.group.dialog.PayDialog;
import com.dorvodex.group.dialog.RuleDialog;
import com.dorvodex.group.dialog.ShareDialog;
import com.dorvodex.group.model.CircleTransform;
import com.dorvodex.group.model.UserInfo;
import com.dorvodex.util.PrefsUtil;

public class MyActivity extends BaseActivity implements View.OnClickListener {
    private TextView moneyTv;

    @Override
    public void onClick(View v) {
        if (v.getId() == AppResources.IdRes.back_iv) {
            finish();
        } else if (v.getId() == AppResources.IdRes.withdraw_btn) {
            //提现
            Intent intent = new Intent(this, WithdrawActivity.class);
            startActivity(intent);
        } else if (v.getId() == AppResources.IdRes.pay_btn) {
            //充值
            PayDialog dialog = new PayDialog(this);
            dialog.show();
        } else if (v.getId() == AppResources.IdRes.order_rel) {
            //账目
            Intent intent = new Intent(this, DaybookActivity.class);
            startActivity(intent);
        } else if (v.getId() == AppResources.IdRes.rule_rel) {
            //玩法规则
            RuleDialog dialog = new RuleDialog(this);
            dialog.show();
        } else if (v.getId() == AppResources.IdRes.share_rel) {
            //分享
            ShareDialog dialog = new ShareDialog(this);
            dialog.show();
        } else if (v.getId() == AppResources.IdRes.exit_btn) {
            new AlertDialog.Builder(this).setTitle("退出登录").setMessage("您确定要退出登录？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PrefsUtil.putDefaultPref(MyActivity.this, "loginInfo", "", 1);
                            Toast.makeText(MyActivity.this, "退出登录成功！", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_my);
        TextView textView;
        ImageView iconImage;
        findViewById(AppResources.IdRes.back_iv).setOnClickListener(this);
        findViewById(AppResources.IdRes.withdraw_btn).setOnClickListener(this);
        findViewById(AppResources.IdRes.pay_btn).setOnClickListener(this);
        findViewById(AppResources.IdRes.order_rel).setOnClickListener(this);
        findViewById(AppResources.IdRes.rule_rel).setOnClickListener(this);
        findViewById(AppResources.IdRes.share_rel).setOnClickListener(this);
        findViewById(AppResources.IdRes.exit_btn).setOnClickListener(this);
        iconImage = (ImageView) findViewById(AppResources.IdRes.icon_iv);
        Glide.with(this).a(UserInfo.getInstance().getAvatar()).a(AppResources.DrawableRes.user_icon)
                .d().a(new CircleTransform(this)).a(iconImage);
        textView = (TextView) findViewById(AppResources.IdRes.name_tv);
        textView.setText(UserInfo.getInstance().getNickname());
        textView = (TextView) findViewById(AppResources.IdRes.id_tv);
        textView.setText("ID：" + UserInfo.getInstance().getUid());
        moneyTv = (TextView) findViewById(AppResources.IdRes.money_tv);


    }

    @Override
    protected void onResume() {
        super.onResume();
        moneyTv.setText(UserInfo.getInstance().getBalance() + "元");
    }
}
