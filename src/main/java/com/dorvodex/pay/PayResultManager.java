/*
 * Shows payment results and polls for an order's outcome. One shared instance keeps the order
 * being queried, the application context and the last result activity. init or showPendingResult
 * sets the order and opens PayQueryActivity, whose onCreate calls showResult with the code it
 * received. The "A007" prompt leads to the "A003" progress dialog and to queryOrder, which asks
 * PayChannel for the result and repeats every 20 seconds through handler code 1. Polling continues
 * until success, the 300-second limit from the stored order time, or clearing of that time, and
 * then opens the "A001" or "A006" page.
 */
package com.dorvodex.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.widget.Toast;

import com.analytics.tracker.Analytics;
import com.dorvodex.model.HongbaoSettings;
import com.dorvodex.pay.channel.PayInfo;
import com.dorvodex.pay.channel.PayChannel;
import com.dorvodex.util.CommonUtil;
import com.dorvodex.util.PrefsUtil;

public class PayResultManager {
    private static PayResultManager instance;
    private PayInfo payInfo;

    private String queryUrl, payType, orderNo, vipType, platform;

    private Context context;
    private Activity activity;
    private float price;

    private ProgressDialog progressDialog;
    /**
     * Code 1 runs the next query; code 2 advances the progress bar by one each second and stops
     * one below its maximum. The Handler binds to the looper of the thread that first calls
     * getInstance.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    queryOrder();
                    break;
                case 2:
                    if (progressDialog != null && progressDialog.isShowing()) {
                        int progress = progressDialog.getProgress();
                        if (progress < progressDialog.getMax() - 1) {
                            progressDialog.setProgress(progress + 1);
                            handler.sendEmptyMessageDelayed(2, 1000);
                        }
                    }
                    break;
            }
            return true;
        }
    });

    private PayResultManager() {

    }

    /**
     * Created on the first call and then reused, so its handler messages and dialog outlive the
     * activity that showed them.
     */
    public static PayResultManager getInstance() {
        if (instance == null) {
            instance = new PayResultManager();
        }
        return instance;
    }


    public void showResult(final Activity activity, final String resultCode) {
        // An empty code, or any code not listed below, just closes the host activity.
        if (CommonUtil.isEmpty(resultCode)) {
            activity.finish();
            return;
        }
        this.activity = activity;
        String message = null;
        String positiveText = null;
        String negativeText = null;
        switch (resultCode) {
            case "A001":
                message = "恭喜您开通VIP成功！";
                positiveText = "我知道了";
                break;
            case "A007":
                message = "是否已完成付款？";
                positiveText = "已付款";
                negativeText = "未付款";
                break;
            case "A006":
                message = "经过查询您的上笔订单未付款\n请问您对此订单是否有疑问？";
                positiveText = "联系客服";
                negativeText = "没有问题";
                break;
            case "A003":
                progressDialog = new ProgressDialog(activity);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setCancelable(false);
                // The maximum is the seconds left of a 300-second window from the stored order
                // time. An order stored 40 s ago gives 260, and the bar ticks from 1 up to 259.
                long orderTime = (long) PrefsUtil.getDefaultPref(activity, "orderTime", 3);
                int passTime = (int) ((System.currentTimeMillis() - orderTime) / 1000);
                progressDialog.setMax(300 - passTime);
                progressDialog.setProgress(1);
                progressDialog.setTitle("查询订单");
                progressDialog.setMessage("正在查询订单结果，请您耐心稍等片刻...");
                // Not paid stops both polling and ticking and drops the stored order, so no
                // further query runs for it.
                progressDialog.setButton2("未付款", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (handler.hasMessages(1)) handler.removeMessages(1);
                        if (handler.hasMessages(2)) handler.removeMessages(2);
                        PrefsUtil.removeDefaultPref(activity, "queryUrl");
                        PrefsUtil.removeDefaultPref(activity, "orderTime");
                        dialog.dismiss();
                        activity.finish();
                    }
                });
                // Background query stops only the ticking while code 1 keeps polling; the toast
                // shows the remaining seconds as max minus progress.
                progressDialog.setButton("后台查询", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (handler.hasMessages(2)) handler.removeMessages(2);
                        Toast toast = Toast.makeText(context, "正在后台查询订单中...\n" +
                                "大概需要等待“" + (progressDialog.getMax() - progressDialog.getProgress()) + "秒“", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
                        toast.show();
                        dialog.dismiss();
                        activity.finish();
                    }
                });
                progressDialog.show();
                handler.sendEmptyMessageDelayed(2, 1000);
                // Returning here keeps the AlertDialog below from being built for this code.
                return;
            default:
                activity.finish();
                return;
        }
        new AlertDialog.Builder(activity).setCancelable(false).setTitle("支付结果").setMessage(message).
                setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Declining on "A007" removes queryUrl and orderTime, the keys pay checks
                        // for a pending order.
                        if (resultCode.equals("A007")) {
                            PrefsUtil.removeDefaultPref(activity, "queryUrl");
                            PrefsUtil.removeDefaultPref(activity, "orderTime");
                        }
                        dialog.dismiss();
                        activity.finish();
                    }
                }).setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                //已付款：记录下单时间，显示查询进度并开始查询订单
                if (resultCode.equals("A007")) {
                    // A stored time of 0 is taken as unset, so the 300-second window starts at the
                    // first confirmation and is kept on later ones.
                    long orderTime = (long) PrefsUtil.getDefaultPref(activity, "orderTime", 3);
                    if (orderTime == 0) {
                        PrefsUtil.putDefaultPref(activity, "orderTime", System.currentTimeMillis(), 3);
                    }
                    // The progress dialog reuses this activity, and the first query runs at once
                    // instead of waiting for code 1.
                    PayResultManager.getInstance().showResult(activity, "A003");
                    PayResultManager.getInstance().queryOrder();
                } else if (resultCode.equals("A006")) {
                    CommonUtil.contactService(activity, HongbaoSettings.getInstance(activity).getWechatId());
                    activity.finish();
                } else {
                    activity.finish();
                }
            }
        }).show();
    }

    public void init(Context context) {
        // The application context is kept because openQueryPage and the query callbacks use it
        // after activities close; init must run before openQueryPage.
        this.context = context.getApplicationContext();
        payInfo = new PayInfo();
        queryUrl = (String) PrefsUtil.getDefaultPref(context, "queryUrl", 1);
        // With no stored query URL the PayInfo stays empty and no page opens.
        if (CommonUtil.isEmpty(queryUrl)) return;
        // The fields restored here are the ones PayActivity.onCreate stored.
        price = (float) PrefsUtil.getDefaultPref(context, "price", 4);
        vipType = (String) PrefsUtil.getDefaultPref(context, "vipType", 1);
        payType = (String) PrefsUtil.getDefaultPref(context, "payType", 1);
        orderNo = (String) PrefsUtil.getDefaultPref(context, "orderNo", 1);
        platform = (String) PrefsUtil.getDefaultPref(context, "platform", 1);
        payInfo.setQueryUrl(queryUrl);
        payInfo.setPrice(price);
        payInfo.setVipType(vipType);
        payInfo.setPayType(payType);
        payInfo.setOrderNo(orderNo);
        payInfo.setPlatform(platform);
        openQueryPage("A007");
    }

    /**
     * Replaces the order being queried with the given one and asks the user whether it was paid.
     */
    public void showPendingResult(PayInfo payInfo) {
        this.payInfo = payInfo;
        openQueryPage("A007");
    }

    public void openQueryPage(String resultCode) {
        // FLAG_ACTIVITY_NEW_TASK is needed because the context is an application context, not an
        // activity.
        context.startActivity(
                new Intent(context, PayQueryActivity.class).putExtra("resultCode", resultCode).
                        setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public void cancelQuery() {
        // Only stops the polling; the code 2 progress ticks keep running.
        if (handler.hasMessages(1)) handler.removeMessages(1);
    }

    public void queryOrder() {
        // Removing a queued code 1 first keeps only one poll in flight; an empty query URL makes
        // the call do nothing.
        if (handler.hasMessages(1)) handler.removeMessages(1);
        if (!CommonUtil.isEmpty(payInfo.getQueryUrl()))
            PayChannel.create(null, payInfo, new PayLauncher.ResultCallback() {
                @Override
                public void onResult(String result, String msg) {
                    // passTime is the number of seconds since the stored order time. An order
                    // stored 310 s ago gives 310, which reaches the 300 limit below.
                    long passTime = (System.currentTimeMillis() - (long) PrefsUtil.getDefaultPref(context, "orderTime", 3)) / 1000;
                    if (result.equals("A001")) {
                        String text = msg;
                        if (payInfo.getVipType().equals("reward"))
                            text = "非常感谢您的打赏！";
                        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
                        // On success the features for the VIP type are switched on, the paid
                        // report is sent with true, and the stored order is cleared before the
                        // "A001" page opens.
                        HongbaoSettings.getInstance(context).applyToFeatures(payInfo.getVipType(), true);
                        Analytics.reportPay(payInfo.getPayType(), payInfo.getOrderNo(), true, payInfo.getVipType(),
                                payInfo.getPrice(), payInfo.getPlatform());
                        PrefsUtil.removeDefaultPref(context, "queryUrl");
                        PrefsUtil.removeDefaultPref(context, "orderTime");
                        if (handler.hasMessages(2)) handler.removeMessages(2);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (activity != null) {
                            activity.finish();
                        }
                        openQueryPage("A001");
                    } else if ((long) PrefsUtil.getDefaultPref(context, "orderTime", 3) != 0) { // 0: the order was dropped
                        // Before the 300-second limit another poll is queued 20000 ms out. Past
                        // it, the stored order is dropped and the "A006" page asks whether the
                        // user has questions.
                        if (passTime >= 300) {
                            Toast.makeText(context, "用户未支付！", Toast.LENGTH_SHORT).show();
                            PrefsUtil.removeDefaultPref(context, "queryUrl");
                            PrefsUtil.removeDefaultPref(context, "orderTime");
                            if (handler.hasMessages(2)) handler.removeMessages(2);
                            if (progressDialog != null && progressDialog.isShowing()) {
                                progressDialog.dismiss();
                            }
                            if (activity != null) {
                                activity.finish();
                            }
                            openQueryPage("A006");
                        } else {
                            handler.sendEmptyMessageDelayed(1, 20000);
                        }
                    }
                }
            }).
                    queryResult();
    }
}
