/*
 * Starts a payment through a remote order service and then polls for the result. startPay signs
 * the merchant, app, order and amount fields and posts the order. On success it either shows a QR
 * hint screen or launches the QuickPay SDK with the returned token, and it arms the base class's
 * 20-second timeout message. getQueryUrl builds either a GET URL (QR mode) or a signed form body
 * (SDK mode). queryResult fetches the status from the value stored in payInfo and maps it to the
 * A00x codes that PayChannel.handleResult understands.
 */
package com.dorvodex.pay.channel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.dorvodex.activity.ScanHintActivity;
import com.dorvodex.model.HongbaoSettings;
import com.dorvodex.pay.PayLauncher;
import com.dorvodex.util.CommonUtil;
import com.dorvodex.util.HttpUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

import quickpay.sdk.core.QuickPayLauncher;
import quickpay.sdk.core.config.PayConfig;

/**
 * 备付宝支付通道
 */
public class BeifubaoChannel extends PayChannel {

    public BeifubaoChannel(Activity activity, PayInfo payInfo, PayLauncher.ResultCallback callback) {
        super(activity, payInfo, callback);
    }

    /**
     * @see PayChannel#startPay()
     */
    @Override
    public void startPay() {
        // Mode 1 makes the signature cover only the values of these four fields, in insertion
        // order, followed by the secret. The amount is rounded to whole cents: a price of 9.99f is
        // 9.98999977, times 100 gives 998.999977, plus 0.5 gives 999.499977, and the cast yields
        // 999.
        ParamBuilder builder = new ParamBuilder()
                .setMode(1)
                .put("para_id", payInfo.getMch())   /*商户号*/
                .put("app_id", payInfo.getAppId())  /*appid*/
                .put("order_no", payInfo.getOrderNo()) /*订单号 */
                .put("total_fee", "" + (int) (payInfo.getPrice() * 100 + 0.5f)); /* 订单金额(单位为分) */
        // The signature is computed before the remaining fields are added, so body, notify_url,
        // type and the fixed fields are sent but not signed.
        String sign = builder.sign(payInfo.getSign());
        String type = payInfo.isWxApp() ? "0" : "1"; // 0：微信，1：支付宝
        String url;
        // QR mode overrides the type with 2 and uses the scan-order endpoint; otherwise the
        // app/Alipay choice above stands.
        if (payInfo.isQr()) {
            type = "2";
            url = "http://lftpay.jieshenkj.com/zx_wxsm_pay/zx_wxsm_order_2.do";
        } else
            url = "http://lftpay.jieshenkj.com/sdk_transform/wxapp_ali_choosepay";
        builder.setSeparator("&")
                .put("body", payInfo.getName())
                .put("notify_url", "http://backend.example/cgi/pay.ashx/bfb/weixin/notify.url")
                .put("type", type) /* 0：微信，1：支付宝,2:微信扫码支付 */
                .put("userIdentity", "124424231231")  /* 用户标识 */
                .put("child_para_id", "1")
                .put("device_id", "1")
                .put("attach", "123");
        // The form body is every field in insertion order as key=value&, ending with
        // sign=<signature>.
        HttpUtils.postFormAsync(url, builder.toQueryString("sign", sign),
                new HttpUtils.ResultCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        System.out.println("result=" + result);
                        try {
                            JSONObject object = new JSONObject(result);
                            int status = object.getInt("status");
                            // A non-zero status means the order failed; A005 bypasses the retry
                            // loop in handleResult and finishes at once.
                            if (status != 0) {
                                handleResult("A005");
                                return;
                            }
                            // Re-arms message 0, so the base handler reports A006 twenty seconds
                            // after a successful order unless handleResult removes it first.
                            if (handler.hasMessages(0))
                                handler.removeMessages(0);
                            handler.sendEmptyMessageDelayed(0, 20000);
                            if (payInfo.isQr()) {
                                final String filePath = CommonUtil.getSdcardPath() + "/Download/qhbqrpay.png";
                                // Above version code 1041 the hint screen gets the code_url text
                                // directly; at or below it the QR image is downloaded to a file
                                // first.
                                if (HongbaoSettings.getInstance(activity).getWxVersionCode() > 1041) {
                                    activity.startActivity(new Intent(activity, ScanHintActivity.class)
                                            .putExtra("qrcode", object.getString("code_url")));
                                    // completed only records the hand-off; the actual result still
                                    // comes from polling, and handleResult resets it when an
                                    // activity is present.
                                    completed = true;
                                } else {
                                    HttpUtils.downloadFile(object.getString("code_img_url"), filePath,
                                            true, new HttpUtils.ResultCallback<File>() {
                                                @Override
                                                public void onSuccess(File result) {
                                                    // The media-scanner broadcast makes the saved image
                                                    // visible to gallery apps; the hint screen then
                                                    // opens without a qrcode extra.
                                                    Intent intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
                                                    intent.setData(Uri.fromFile(result));
                                                    activity.sendBroadcast(intent);
                                                    activity.startActivity(new Intent(activity, ScanHintActivity.class));
                                                    completed = true;
                                                }

                                                @Override
                                                public void onError(Exception exception) {
                                                    handleResult("A005");
                                                }
                                            });
                                }
                            }
                            else{
                                // The SDK needs the app id on the shared PayConfig before launch;
                                // token_id and type come from the order response.
                                PayConfig.getInstance().setAppId(payInfo.getAppId());
                                QuickPayLauncher.launch(activity, object.getString("token_id"), object.getInt("type"));
                                completed = true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            handleResult("A005");
                        }
                    }

                    @Override
                    public void onError(Exception exception) {
                        handleResult("A005");
                    }
                });
    }

    /**
     * @return 订单查询的URL或查询参数
     * @see PayChannel#getQueryUrl()
     */
    @Override
    public String getQueryUrl() {
        // QR orders are checked with a plain GET on the backend order-info endpoint, keyed by
        // order number and pay type.
        if (payInfo.isQr()) // 备付宝扫码支付查询状态
            return "http://backend.example/cgi/pay.ashx/order/info.json?orderno=" +
                    payInfo.getOrderNo() + "&paytype=" + payInfo.getPayType();
        // For SDK orders the return value is a signed form body rather than a URL. The signature
        // covers para_id, app_id and order_no only. type here is 1 for the app flag and 2
        // otherwise, unlike the 0/1 values sent by startPay.
        ParamBuilder builder = new ParamBuilder()/* SDK支付的查询参数 */
                .setMode(1)
                .put("para_id", payInfo.getMch())
                .put("app_id", payInfo.getAppId())
                .put("order_no", payInfo.getOrderNo());
        String sign = builder.sign(payInfo.getSign());
        builder.setSeparator("&")
                .put("type", payInfo.isWxApp() ? "1" : "2")
                .put("device_id", "1");
        return builder.toQueryString("sign", sign);
    }

    /**
     * @see PayChannel#queryResult()
     */
    @Override
    public void queryResult() {
        // Both branches read payInfo.getQueryUrl() rather than this method, so the query value
        // must already be stored in payInfo.
        if (payInfo.isQr()) { // 备付宝扫码支付查询状态
            HttpUtils.fetchTextAsync(payInfo.getQueryUrl(), new HttpUtils.ResultCallback<String>() {
                @Override
                public void onSuccess(String result) {
                    // A007 is the fallback when parsing fails. transStatus is passed unchanged, so
                    // only values matching a case in handleResult get a specific message; anything
                    // else ends as the unknown-error message.
                    String status = "A007";
                    try {
                        JSONObject object = new JSONObject(result);
                        status = object.getString("transStatus");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    handleResult(status);
                }

                @Override
                public void onError(Exception exception) {
                    handleResult("A007");
                }
            });
            return;
        }
        HttpUtils.postFormAsync("http://lftpay.jieshenkj.com/ali_pay/merchantsearch",
                payInfo.getQueryUrl(), new HttpUtils.ResultCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject object = new JSONObject(result);
                            int status = object.getInt("status");
                            if (CommonUtil.isEmpty(status))
                                handleResult("A007");
                            else
                                switch (status) {
                                    // Status 1 is the only path to success. Status 2 maps to A002
                                    // and any other value to A003; handleResult retries both up to
                                    // five times before reporting them.
                                    case 1:
                                        handleResult("A001"); // 支付成功
                                        break;
                                    case 2: // 支付失败
                                        handleResult("A002");
                                        break;
                                    default: // 支付异常
                                        handleResult("A003");
                                        break;
                                }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Parse failures here count as a payment exception (A003) rather than
                            // a network error, and they are retried the same way.
                            handleResult("A003");
                        }
                    }

                    @Override
                    public void onError(Exception exception) {
                        handleResult("A007");
                    }
                });
    }
}
