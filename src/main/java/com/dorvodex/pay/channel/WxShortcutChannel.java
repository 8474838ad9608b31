/*
 * Builds and signs a query string and posts a fixed JSON request; both are only printed to
 * standard output. It then opens WeChat's launcher activity and marks the payment handed off
 * without waiting for either request. No query URL exists, and every query reports A002, so
 * polling ends as a payment failure after the five retries in handleResult.
 */
package com.dorvodex.pay.channel;

import android.app.Activity;
import android.content.Intent;

import com.dorvodex.pay.PayLauncher;
import com.dorvodex.util.HttpUtils;

/**
 * 不欧支付
 */
public class WxShortcutChannel extends PayChannel {

    public WxShortcutChannel(Activity activity, PayInfo payInfo, PayLauncher.ResultCallback callback) {
        super(activity, payInfo, callback);
    }

    @Override
    public void startPay() {
        ParamBuilder builder = new ParamBuilder()
                .setMode(0)
                .setSeparator("&")
                .put("partner", payInfo.getMch())
                .put("banktype", "weixinjsapi")
                .put("paymoney", payInfo.getPrice() + "")
                .put("ordernumber", payInfo.getOrderNo());
        // Mode 0 with key callbackurl signs
        // "partner=..&banktype=..&paymoney=..&ordernumber=..&callbackurl=" followed by the
        // callback address and then the secret. callbackurl is added only after signing, so it
        // comes last in the query string, just before sign.
        String sign = builder.buildSign("callbackurl", "http://callback.example/gg/huidiao" + payInfo.getSign());
        String params = builder.put("callbackurl", "http://callback.example/gg/huidiao")
                .toQueryString("sign", sign);
        System.out.println("params=https://submit.buucard.com/PayBank.aspx?" + params);

        String request = "{\"detail\":[{\"amount\":1,"
                + "\"businessCode\":\"WXPAYWEBT1\","
                + "\"callBackUrl\":\"http://127.0.0.1/callbackurl\","
                + "\"merchantGenCode\":\"wxprepaytest17021616491010001\","
                + "\"operatorCode\":\"YOUR_OPERATOR_CODE\","
                + "\"purpose\":\"苹果手机IPHONE7S11\"}],"
                + "\"merchantCode\":\"YOUR_MERCHANT_CODE\"}";
        HttpUtils.postFormAsync("http://gateway.ipaysoon.com/MSZFPlatform/wxpay/qrpay", "request=" + request,
                new HttpUtils.ResultCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        System.out.println("result=" + result);
                    }

                    @Override
                    public void onError(Exception exception) {
                        System.out.println("eeee=" + exception);
                    }
                });
        Intent intent = new Intent("com.tencent.mm.action.BIZSHORTCUT");
        // setAction replaces the action passed to the constructor, and setClassName makes the
        // intent explicit for the launcher activity.
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        intent.setClassName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI");
        intent.putExtra("LauncherUI.From.Scaner.Shortcut", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
        completed = true;
    }

    @Override
    public String getQueryUrl() {
        return null;
    }

    @Override
    public void queryResult() {
        // Always A002, which handleResult retries five times before reporting a failure.
        handleResult("A002");
    }
}
