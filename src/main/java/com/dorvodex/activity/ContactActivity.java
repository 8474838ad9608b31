/*
 * Shows the customer-service screen: a WeChat id, a QQ group and a phone number read from
 * HongbaoSettings. A row is hidden when its value is empty. onCreate reads the three values into
 * fields once, and onClick later acts on those same fields to contact on WeChat, join the group or
 * open the dialer.
 */
package com.dorvodex.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvodex.R;
import com.dorvodex.model.HongbaoSettings;
import com.dorvodex.util.CommonUtil;

/**
 * 联系客服：客服微信、QQ交流群、客服电话（由 update.json 下发，没有的不显示）
 */
public class ContactActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Kept so that onClick uses the values read in onCreate. A row whose value was empty is GONE
     * and gets no click listener, so its branch in onClick is not reached.
     */
    private String wechatId;
    private String groupId;
    private String phone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact);
        findViewById(R.id.back_lin).setOnClickListener(this);
        ((TextView) findViewById(R.id.name_tv)).setText("联系客服");

        HongbaoSettings settings = HongbaoSettings.getInstance(this);
        wechatId = settings.getWechatId();
        groupId = settings.getGroupId();
        phone = settings.getPhone();
        showWay(R.id.wechat_lin, R.id.wechat_tv, wechatId);
        showWay(R.id.group_lin, R.id.group_tv, groupId);
        showWay(R.id.phone_lin, R.id.phone_tv, phone);
    }

    private void showWay(int rowId, int textId, String value) {
        View row = findViewById(rowId);
        // The cast selects the isEmpty overload that takes an Object.
        if (CommonUtil.isEmpty((Object) value)) {
            row.setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(textId)).setText(value);
            row.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_lin) {
            finish();
        } else if (id == R.id.wechat_lin) {
            CommonUtil.contactService(this, wechatId);
        } else if (id == R.id.group_lin) {
            CommonUtil.joinGroup(this, groupId);
        } else if (id == R.id.phone_lin) {
            try {
                // ACTION_DIAL only puts the number into a dialer and does not call it. If no app
                // handles the intent, the toast shows the number so the user can dial it by hand.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone)));
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(this, "无法拨号，请手动拨打" + phone, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
