/*
 * Runs one payment attempt in its own screen. start stores the order and callback in static fields
 * and launches the activity, and onCreate builds a PayChannel from them, fills in the order number
 * and query URL, saves the order to default preferences and starts the payment. The lifecycle
 * callbacks then drive the channel's handler by message code: they clear pending codes on pause
 * and schedule a query or a delayed check on resume. Because the state is static, start must run
 * before the activity is created, and a second start replaces the first order.
 */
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
    private static PayChannel payChannel;
    private static PayLauncher.ResultCallback callback;

    /**
     * The intent carries no extras, so the order and callback reach onCreate through the static
     * fields; a null platform becomes "wap" before it is stored.
     */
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
        // For every other platform the back press is swallowed, because super is never called, so
        // the activity stays open.
        if (payInfo.getPlatform().equals("showWap"))
            payChannel.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme has to come before super.onCreate for the theme to apply to this activity.
        if (payInfo.getPlatform().equals("showWap")) {
            setTheme(R.style.AppTheme);
        }
        super.onCreate(savedInstanceState);

        payChannel = PayChannel.create(this, payInfo, callback);
        // The channel generates the order number and query URL, and they must be set before the
        // preferences and the report below read them.
        payInfo.setOrderNo(payChannel.generateOrderNo());
        payInfo.setQueryUrl(payChannel.getQueryUrl());

        // the last argument selects the stored value type (1: String, 4: Float)
        PrefsUtil.putDefaultPref(this, "price", payInfo.getPrice(), 4);
        // These are the keys PayResultManager.init reads back to rebuild the order once it finds a
        // stored query URL.
        PrefsUtil.putDefaultPref(this, "vipType", payInfo.getVipType(), 1);
        PrefsUtil.putDefaultPref(this, "orderNo", payInfo.getOrderNo(), 1);
        PrefsUtil.putDefaultPref(this, "payType", payInfo.getPayType(), 1);
        PrefsUtil.putDefaultPref(this, "platform", payInfo.getPlatform(), 1);
        PrefsUtil.putDefaultPref(this, "queryUrl", payInfo.getQueryUrl(), 1);

        // The false flag marks this report as sent before payment; PayResultManager sends the same
        // fields with true on success.
        Analytics.reportPay(payInfo.getPayType(), payInfo.getOrderNo(), false, payInfo.getVipType(),
                payInfo.getPrice(), payInfo.getPlatform());
        payChannel.startPay();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (payChannel.getHandler().
                hasMessages(3)) {
            payChannel.getHandler().
                    removeMessages(3);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (payChannel != null) {
            // Pending codes 1, 2 and 0 are dropped so that none of them fires while the screen is
            // in the background.
            if (payChannel.getHandler().hasMessages(1)) {
                payChannel.getHandler().
                        removeMessages(1);
            }
            if (payChannel.getHandler().
                    hasMessages(2)) {
                payChannel.getHandler().
                        removeMessages(2);
            }
            if (payChannel.getHandler().hasMessages(0)) {
                payChannel.getHandler().
                        removeMessages(0);
            }
            // A completed weixin payment gets code 3 after 3000 ms. onResume removes it, so it
            // fires only if the screen stays paused for three seconds.
            if (payChannel.isCompleted() && payInfo.getPayType().equals("weixin")) {
                payChannel.getHandler().sendEmptyMessageDelayed(3, 3000);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (payChannel != null) {
            // A completed channel asks for code 1 at once. Otherwise, outside showWap, code 0 is
            // rescheduled 20000 ms out; it is removed first so that only one is queued.
            if (payChannel.isCompleted()) {
                if (payInfo.getPlatform().equals("showWap")) {
                    setTheme(R.style.AppTheme_Transparent);
                    payChannel.onStop();
                }
                payChannel.getHandler().sendEmptyMessage(1);
            } else {
                if (!payInfo.getPlatform().equals("showWap")) {
                    if (payChannel.getHandler().hasMessages(0))
                        payChannel.getHandler().removeMessages(0);
                    payChannel.getHandler().sendEmptyMessageDelayed(0, 20000);
                }
            }
            if (payChannel.getHandler().hasMessages(3)) {
                payChannel.getHandler().
                        removeMessages(3);
            }
        }
    }

    @Override
    public void onPayStatus(int status, String orderNo, String money, String message) {

    }

    @Override
    public void onPayProgressDialog() {

    }

    @Override
    public void onPayException(int code, String message) {

    }

    @Override
    public void onPayDataResult() {

    }
}
