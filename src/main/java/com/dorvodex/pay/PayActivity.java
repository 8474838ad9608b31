package com.dorvodex.pay;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.analytics.tracker.Analytics;
import com.dorvodex.R;
import com.dorvodex.pay.channel.PayInfo;
import com.dorvodex.pay.channel.PayChannel;
import com.dorvodex.util.PrefsUtil;

import sdk.pay.PayUtilListener;

public class PayActivity extends AppCompatActivity implements PayUtilListener {
    private static PayInfo payInfo;
    private static PayChannel payManager;
    private static PayLauncher.ResultCallback callback;

    public static void start(Context context, PayInfo info, PayLauncher.ResultCallback cb) {
        if (info.getPlatform() == null) {
            info.setPlatform("wap");
        }
        payInfo = info;
        callback = cb;
        context.startActivity(new Intent(context, PayActivity.class));
    }

    @Override
    public void onBackPressed() {
        if (payInfo.getPlatform().equals("showWap"))
            payManager.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (payInfo.getPlatform().equals("showWap")) {
            setTheme(R.style.AppTheme);
        }
        super.onCreate(savedInstanceState);

        payManager = PayChannel.create(this, payInfo, callback);
        payInfo.setOrderNo(payManager.generateOrderNo());
        payInfo.setQueryUrl(payManager.getQueryUrl());

        // the last argument selects the stored value type (1: String, 4: Float)
        PrefsUtil.putDefaultPref(this, "price", payInfo.getPrice(), 4);
        PrefsUtil.putDefaultPref(this, "vipType", payInfo.getVipType(), 1);
        PrefsUtil.putDefaultPref(this, "orderNo", payInfo.getOrderNo(), 1);
        PrefsUtil.putDefaultPref(this, "payType", payInfo.getPayType(), 1);
        PrefsUtil.putDefaultPref(this, "platform", payInfo.getPlatform(), 1);
        PrefsUtil.putDefaultPref(this, "queryUrl", payInfo.getQueryUrl(), 1);

        Analytics.reportPay(payInfo.getPayType(), payInfo.getOrderNo(), false, payInfo.getVipType(),
                payInfo.getPrice(), payInfo.getPlatform());
        payManager.startPay();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (payManager.getHandler().
                hasMessages(3)) {
            payManager.getHandler().
                    removeMessages(3);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (payManager != null) {
            if (payManager.getHandler().hasMessages(1)) {
                payManager.getHandler().
                        removeMessages(1);
            }
            if (payManager.getHandler().
                    hasMessages(2)) {
                payManager.getHandler().
                        removeMessages(2);
            }
            if (payManager.getHandler().hasMessages(0)) {
                payManager.getHandler().
                        removeMessages(0);
            }
            if (payManager.isCompleted() && payInfo.getPayType().equals("weixin")) {
                payManager.getHandler().sendEmptyMessageDelayed(3, 3000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (payManager != null) {
            if (payManager.isCompleted()) {
                if (payInfo.getPlatform().equals("showWap")) {
                    setTheme(R.style.AppTheme_Transparent);
                    payManager.onStop();
                }
                payManager.getHandler().sendEmptyMessage(1);
            } else {
                if (!payInfo.getPlatform().equals("showWap")) {
                    if (payManager.getHandler().hasMessages(0))
                        payManager.getHandler().removeMessages(0);
                    payManager.getHandler().sendEmptyMessageDelayed(0, 20000);
                }
            }
            if (payManager.getHandler().hasMessages(3)) {
                payManager.getHandler().
                        removeMessages(3);
            }
        }
    }

    @Override
    public void onPayStatus(int i, String s, String s1, String s2) {

    }

    @Override
    public void onPayProgressDialog() {

    }

    @Override
    public void onPayException(int i, String s) {

    }

    @Override
    public void onPayDataResult() {

    }
}
