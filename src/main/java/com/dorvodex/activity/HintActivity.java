/*
 * Guide screen shown over the system settings that tells the user which switch to turn on. The
 * boolean extra isNotify selects the notification-access text; when the extra is absent or false,
 * the accessibility-service text is shown. Both texts name the app through R.string.app_name, and
 * the OK button just closes the screen.
 */
package com.dorvodex.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvodex.R;

/**
 * 打开系统设置后盖在上面的开启指引：默认是辅助服务，isNotify 为通知使用权
 */
public class HintActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hint);
        String appName = getString(R.string.app_name);
        TextView titleTv = (TextView) findViewById(R.id.title_tv);
        TextView hintTv = (TextView) findViewById(R.id.hint_tv);
        if (getIntent().getBooleanExtra("isNotify", false)) {
            titleTv.setText("开启通知使用权");
            hintTv.setText("在「通知使用权」列表中找到「" + appName + "」，打开开关并点击「允许」，红包消息一来就能第一时间收到。");
        } else {
            titleTv.setText("开启抢红包服务");
            hintTv.setText("在「无障碍」（辅助功能）的服务列表中找到「" + appName + "」，点击进入后打开开关并点击「确定」，即可自动抢红包。");
        }
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
