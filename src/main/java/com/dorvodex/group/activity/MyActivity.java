/*
 * Shows the signed-in user's profile screen: avatar, nickname, ID and balance, all read from the
 * UserInfo singleton. It also has buttons that open the withdraw and daybook screens, open the
 * pay, rule and share dialogs, or log out. onCreate wires every clickable view to this activity's
 * onClick, which picks an action by view ID. The balance view is kept in a field and refilled in
 * onResume, so the balance is read again each time the screen comes back to the foreground.
 */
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
import com.dorvodex.R;
import com.dorvodex.activity.BaseActivity;
import com.dorvodex.group.dialog.PayDialog;
import com.dorvodex.group.dialog.RuleDialog;
import com.dorvodex.group.dialog.ShareDialog;
import com.dorvodex.group.model.CircleTransform;
import com.dorvodex.group.model.UserInfo;
import com.dorvodex.util.PrefsUtil;

public class MyActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Kept as a field only because onResume writes to it; onCreate always runs first, so it is set
     * by then.
     */
    private TextView moneyTv;

    @Override
    public void onClick(View v) {
        // One listener serves all seven views wired in onCreate; a click from any view whose ID
        // matches no branch does nothing.
        if (v.getId() == R.id.back_iv) {
            finish();
        } else if (v.getId() == R.id.withdraw_btn) {
            //提现
            Intent intent = new Intent(this, WithdrawActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.pay_btn) {
            //充值
            PayDialog dialog = new PayDialog(this);
            dialog.show();
        } else if (v.getId() == R.id.order_rel) {
            //账目
            Intent intent = new Intent(this, DaybookActivity.class);
            startActivity(intent);
        } else if (v.getId() == R.id.rule_rel) {
            //玩法规则
            RuleDialog dialog = new RuleDialog(this);
            dialog.show();
        } else if (v.getId() == R.id.share_rel) {
            //分享
            ShareDialog dialog = new ShareDialog(this);
            dialog.show();
        } else if (v.getId() == R.id.exit_btn) {
            // Logging out asks for confirmation first; only the positive button changes anything.
            new AlertDialog.Builder(this).setTitle("退出登录").setMessage("您确定要退出登录？")
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Writes an empty string under the loginInfo preference, then shows a
                            // toast and closes this screen.
                            PrefsUtil.putDefaultPref(MyActivity.this, "loginInfo", "", 1);
                            Toast.makeText(MyActivity.this, "退出登录成功！", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                // The cancel listener is empty because AlertDialog buttons dismiss the dialog on
                // their own.
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my);
        TextView textView;
        ImageView iconImage;
        findViewById(R.id.back_iv).setOnClickListener(this);
        findViewById(R.id.withdraw_btn).setOnClickListener(this);
        findViewById(R.id.pay_btn).setOnClickListener(this);
        findViewById(R.id.order_rel).setOnClickListener(this);
        findViewById(R.id.rule_rel).setOnClickListener(this);
        findViewById(R.id.share_rel).setOnClickListener(this);
        findViewById(R.id.exit_btn).setOnClickListener(this);
        iconImage = (ImageView) findViewById(R.id.icon_iv);
        // The placeholder drawable shows until the avatar URL loads; dontAnimate turns off the
        // transition into the loaded, CircleTransform-applied image.
        Glide.with(this).load(UserInfo.getInstance().getAvatar()).placeholder(R.drawable.user_icon)
                .dontAnimate().transform(new CircleTransform(this)).into(iconImage);
        textView = (TextView) findViewById(R.id.name_tv);
        textView.setText(UserInfo.getInstance().getNickname());
        textView = (TextView) findViewById(R.id.id_tv);
        // The uid is prefixed with a label ending in a full-width colon, so a uid of 1024 shows as
        // ID：1024.
        textView.setText("ID：" + UserInfo.getInstance().getUid());
        moneyTv = (TextView) findViewById(R.id.money_tv);


    }

    @Override
    protected void onResume() {
        super.onResume();
        // The unit is appended to the number, so 12.5 shows as 12.5元. Because this runs in
        // onResume rather than onCreate, it picks up any balance change made while another screen,
        // such as WithdrawActivity, was on top.
        moneyTv.setText(UserInfo.getInstance().getBalance() + "元");
    }
}
