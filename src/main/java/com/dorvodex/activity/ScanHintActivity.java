/*
 * Guides the user to finish a payment in an external app. If a "qrcode" extra is present, the pay
 * button shares the payment text, with a timestamp, into that app's add-favorite screen and opens
 * its launcher 600 ms later. Without one, the scan panel is shown and the launcher is opened
 * straight away with a scanner-shortcut extra.
 */
package com.dorvodex.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.dorvodex.R;
import com.dorvodex.util.CommonUtil;

import java.io.File;

public class ScanHintActivity extends BaseActivity implements View.OnClickListener {
    private File qrFile;
    private String qrCodeContent;
    private Button payButton;
    private Runnable openWechatTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_hint);
        overridePendingTransition(R.anim.zoom_in, R.anim.no_change);
        qrFile = new File(CommonUtil.getSdcardPath() + "/Download/qhbqrpay.png");
        qrCodeContent = getIntent().getStringExtra("qrcode");
        // The extra decides which panel is visible, and onClick checks it again to decide whether
        // to share first.
        if (CommonUtil.isEmpty(qrCodeContent)) {
            findViewById(R.id.scan_lin).setVisibility(View.VISIBLE);
            findViewById(R.id.favorite_lin).setVisibility(View.GONE);
        } else {
            findViewById(R.id.scan_lin).setVisibility(View.GONE);
            findViewById(R.id.favorite_lin).setVisibility(View.VISIBLE);
        }
        payButton = (Button) findViewById(R.id.pay_btn);
        payButton.setOnClickListener(this);
        findViewById(R.id.over_btn).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.no_change, R.anim.zoom_out);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.pay_btn:
                try {
                    long delayTime = 0;
                    // The launch task is built only on the first click; later clicks skip the
                    // share step and post it again with no delay.
                    if (openWechatTask == null) {
                        if (!CommonUtil.isEmpty(qrCodeContent)) {
                            Intent intent = new Intent(Intent.ACTION_SEND);
                            intent.setClassName("com.tencent.mm", "com.tencent.mm.ui.tools.AddFavoriteUI");
                            intent.putExtra(Intent.EXTRA_TEXT, "更新时间：" + CommonUtil.formatNow("yyyy/MM/dd HH:mm:ss") + "\n【" + getString(R.string.app_name) + "】点击链接即可支付\n" + qrCodeContent);
                            startActivity(intent);
                            // The delay lets the share screen start before the launcher intent is
                            // sent.
                            delayTime = 600;
                        }
                        openWechatTask = new Runnable() {
                            @Override
                            public void run() {
                                Intent intent = new Intent(Intent.ACTION_MAIN);
                                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                intent.setClassName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
                                // NEW_TASK starts the external app in its own task.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                if (CommonUtil.isEmpty(qrCodeContent)) {
                                    intent.putExtra("LauncherUI.From.Scaner.Shortcut", true);
                                }
                                startActivity(intent);
                            }
                        };
                    }
                    payButton.postDelayed(openWechatTask, delayTime);
                    Toast.makeText(this, "微信支付链接已收藏，请前往收藏支付！", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "下单失败！", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            case R.id.over_btn:
                finish();
                break;
        }
    }
}
