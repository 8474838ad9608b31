/*
 * Base class for every payment channel. create picks a subclass from payInfo's platform string,
 * and the subclass's startPay places the order. A Handler runs the timeout, polling and risk-page
 * messages: message 1 starts polling and message 2 calls queryResult. Each queryResult reports
 * through handleResult, which either schedules another message 2 or delivers the final status to
 * the callback and closes the activity. payInfo, completed and the handler are shared with
 * subclasses.
 */
package com.dorvodex.pay.channel;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.dorvodex.activity.RiskActivity;
import com.dorvodex.model.HongbaoSettings;
import com.dorvodex.pay.PayLauncher;
import com.dorvodex.util.CommonUtil;

import java.util.Random;

/**
 * 支付通道基类。所有支付通道都继承该类。
 */
public abstract class PayChannel {
    protected Activity activity;
    /**
     * A Handler built with only a callback binds to the Looper of the constructing thread, so
     * channels must be created on a thread that has one.
     */
    protected Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0: // 支付超时
                    // The timeout cancels any pending risk page before reporting A006, which
                    // handleResult finalizes without retrying.
                    if (handler.hasMessages(3))
                        handler.removeMessages(3);
                    handleResult("A006");
                    break;
                case 1: // 开始查询支付结果
                    if (PayLauncher.progressDialog != null)
                        PayLauncher.progressDialog.setMessage("正在查询支付结果...");
                    // Resetting the counter gives each polling round its own five retries.
                    retryCount = 0;
                    handler.sendEmptyMessage(2);
                    break;
                case 2: // 查询支付结果
                    queryResult();
                    break;
                case 3: // 风控页面
                    activity.startActivity(new Intent(activity, RiskActivity.class));
                    break;
            }
            return true;
        }
    });
    protected PayInfo payInfo;
    protected boolean completed;
    protected PayLauncher.ResultCallback callback;

    private String message;
    private int retryCount;
    private ClipboardManager clipboard;

    public PayChannel(Activity activity, PayInfo payInfo, PayLauncher.ResultCallback callback) {
        this.activity = activity;
        this.payInfo = payInfo;
        this.callback = callback;
        if (activity != null) {
            clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            // The clipboard is set to empty text here and replaced with the share message when a
            // final result is delivered.
            clipboard.setPrimaryClip(ClipData.newPlainText("command", ""));
        }
    }

    /**
     * 需要构建什么支付通道，由platform字段决定，这里构建通道对象
     *
     * @return 生成的支付通道
     */
    public static PayChannel create(Activity activity, PayInfo payInfo, PayLauncher.ResultCallback callback) {
        PayChannel channel;
        // A null platform makes this String switch throw NullPointerException. beifubaoQR has no
        // break, so it sets the QR flag and falls through to build the same channel as beifubao.
        switch (payInfo.getPlatform()) {
            case "beifubaoQR": // 备付宝扫码
                payInfo.setQr(true);
            case "beifubao": // 备付宝
                channel = new BeifubaoChannel(activity, payInfo, callback);
                break;
            case "junfutongPub": // 君付通
                channel = new JunfutongChannel(activity, payInfo, callback);
                break;
            case "buyouPub": // 不欧公众号钱包
                channel = new WxShortcutChannel(activity, payInfo, callback);
                break;
            case "yibaite": // 易百特
                channel = new IjuhePayChannel(activity, payInfo, callback);
                break;
            case "xiaoxiaobeiPub": // 小小贝公众号
                channel = new XiaoxiaoPayChannel(activity, payInfo, callback);
                break;

            case "weifutong":
                channel = new SwiftpassPayChannel(activity, payInfo, callback);
                break;

            case "pub":
                payInfo.setMode("pub");
                channel = new WebPayChannel(activity, payInfo, callback);
                break;

            // default matches only strings that no other case names, wherever it sits, so
            // intentPub, qr and gzh below are still reached. Unknown platforms get the url web
            // mode.
            default:
                payInfo.setMode("url");
                channel = new WebPayChannel(activity, payInfo, callback);
                break;

            case "intentPub":   //调用其他APP支付
                payInfo.setMode("url");
                channel = new WebPayChannel(activity, payInfo, callback);
                break;

            case "qr": // 二维码
                payInfo.setMode("qr");
                channel = new WebPayChannel(activity, payInfo, callback);
                break;

            case "gzh": // 公众号聚合支付，打开网页拉起其他APP微信/支付宝支付
                payInfo.setMode("gzh");
                channel = new WebPayChannel(activity, payInfo, callback);
                break;

        }
        return channel;
    }

    /**
     * 生成订单号：对 设备ID + 时间戳 + 随机数 加密
     *
     * @return 订单号
     */
    public String generateOrderNo() {
        // 设备ID + 时间戳 + 随机数
        String source = CommonUtil.getDeviceId(activity) + System.currentTimeMillis() +
                new Random().nextInt(Integer.MAX_VALUE);
        // The order number is the MD5 of the device id, the current milliseconds and a random int
        // from 0 to Integer.MAX_VALUE - 1.
        return CommonUtil.md5(source);
    }

    /**
     * 处理支付结果。重试未满5次且状态码不是A001（支付成功）、A005（下单失败）、A006（网络超时）时，
     * 延时发送查询消息，继续查询支付结果；否则调用Callback返回最终支付结果。
     *
     * @param status 支付结果状态码
     */
    public void handleResult(final String status) {
        // Retry delays grow by 500 ms per attempt: calls 1 to 5 schedule a query after 500, 1000,
        // 1500, 2000 and 2500 ms, and the sixth non-final status is reported. A001, A005 and A006
        // skip this and are reported at once.
        if (retryCount < 5 && !status.equals("A001") && !status.equals("A005") && !status.equals("A006")) {
            retryCount++;
            handler.sendEmptyMessageDelayed(2, retryCount * 500L);
            return;
        }
        // Removing message 0 stops the pending timeout from firing a second result after this one.
        handler.removeMessages(0);
        message = "未知异常！";
        switch (status) {
            case "A001":    // 支付成功
                message = "支付成功！";
                break;
            case "A002":    // 支付失败
                message = "支付失败！";
                break;
            case "A003":    // 支付异常
                message = "支付异常！";
                break;
            case "A004":    // 下单成功
                message = "下单成功！";
                break;
            case "A005":    // 下单失败
                message = "下单失败！";
                break;
            case "A006":    // 网络延迟
                message = "网络连接超时，请稍后重试！";
                break;
            case "A007":    // 查询网络异常
                message = "查询网络异常！";
                break;
            case "A00I":    // 取消支付
                message = "支付取消！";
                break;
        }

        // Without an activity the callback is posted to the handler's thread and no UI cleanup
        // runs; the clipboard is touched only when an activity exists.
        if (activity == null)
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(status, message);
                }
            });
        else {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(status, message);
                    clipboard.setPrimaryClip(ClipData.newPlainText("command",
                            HongbaoSettings.getInstance(activity).getShareMessage()));
                }
            });
            // These steps run immediately on the calling thread, while the callback runs later on
            // the UI thread. They also reset completed and close the hosting activity.
            PayLauncher.paying = false;
            if (PayLauncher.progressDialog != null)
                PayLauncher.progressDialog.dismiss();
            completed = false;
            activity.finish();
        }
    }

    /**
     * 开始支付
     */
    public abstract void startPay();

    /**
     * 生成订单查询的URL
     *
     * @return 订单查询的URL
     */
    public abstract String getQueryUrl();

    /**
     * 根据订单的查询URL返回的结果，调用handleResult方法处理查询结果。
     *
     * @see #handleResult(String)
     */
    public abstract void queryResult();

    public void onStart() {
    }

    public void onStop() {
    }

    public boolean isCompleted() {
        return completed;
    }

    public Handler getHandler() {
        return handler;
    }
}
