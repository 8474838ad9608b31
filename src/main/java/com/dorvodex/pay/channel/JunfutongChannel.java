/*
 * Pays through the bundled sdk.pay SDK. startPay requests a token with a signed GET, hands the
 * token and merchant parameters to PayUtil, and arms the 20-second timeout. queryResult later
 * polls the order and accepts success only when the response signature verifies. The token field
 * is shared state: getQueryUrl embeds it, so a usable query URL exists only after startPay has
 * stored a token.
 */
package com.dorvodex.pay.channel;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.pay.PayConstant;
import sdk.pay.PayLogUtil;
import sdk.pay.PayUtil;

import com.dorvodex.pay.PayLauncher;
import com.dorvodex.util.CommonUtil;
import com.dorvodex.util.HttpUtils;

/**
 * 君付通支付通道
 */
public class JunfutongChannel extends PayChannel {
    private PayUtil payUtil;
    /**
     * Assigned from the token response; until then it is null, and getQueryUrl would send the text
     * "null" as p2_tokens.
     */
    private String token;

    public JunfutongChannel(Activity activity, PayInfo payInfo, PayLauncher.ResultCallback callback) {
        super(activity, payInfo, callback);
        PayLogUtil.setDebug(false); /*是否开启调试模式，是否在LogCat中显示调试信息*/
        payUtil = new PayUtil(activity);
    }

    /**
     * @see PayChannel#startPay()
     */
    @Override
    public void startPay() {
        // Mode 1 with separator & signs the values p1 to p5 joined by &, in insertion order, and
        // upper-cases the MD5 result.
        ParamBuilder builder = new ParamBuilder().setMode(1)
                .setSeparator("&")
                .setUpperCase(true)
                .put("p1_usercode", payInfo.getMch())  /*用户编码*/
                .put("p2_order", payInfo.getOrderNo()) /*订单id*/
                .put("p3_money", payInfo.getPrice() + "") /*交易金额*/
                .put("p4_returnurl", "http://callback.example/gg/huidiao")/*同步回调地址*/
                .put("p5_notifyurl", "http://callback.example/gg/huidiao");/*异步通知地址*/
        String time = CommonUtil.formatNow("yyyyMMddHHmmss");
        // The timestamp is placed before the secret, and the same string is sent as p6_ordertime,
        // so the server can rebuild the signature. Fields added after this line are not signed.
        String sign = builder.sign(time + payInfo.getSign());
        String url = PayConstant.PAY_URL + "jft/sdk/token";
        builder.put("p6_ordertime", time) /*交易时间*/
                .put("p9_paymethod", "SDK") /*SDK或者空*/
                .put("p18_product", payInfo.getName()); /*商品名称*/
        HttpUtils.fetchTextAsync(url + "?" + builder.toQueryString("p7_sign", sign),
                new HttpUtils.ResultCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            JSONObject object = new JSONObject(result);
                            token = object.getString("token");
                            // Both a non-empty token and a flag of 1 are required; a missing field
                            // throws JSONException, which also ends as A005.
                            if (CommonUtil.isEmpty(token) || !object.getString("flag").equals("1")) {
                                handleResult("A005");
                                return;
                            }
                            payUtil.setToken(token);
                            payUtil.setPayParam(payInfo.getAppId(), payInfo.getKey(), payInfo.getVector(),
                                    "jft", payInfo.getMch(), payInfo.getSign());
                            // Replaces any pending timeout with a fresh one that reports A006
                            // after 20 seconds unless a final result arrives first.
                            if (handler.hasMessages(0))
                                handler.removeMessages(0);
                            handler.sendEmptyMessageDelayed(0, 20000);
                            payUtil.getPayParam(3);
                            // completed is set once PayUtil is started; the outcome comes from
                            // later queries.
                            completed = true;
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
     * @see PayChannel#getQueryUrl()
     */
    @Override
    public String getQueryUrl() {
        /* 请求地址 */
        String url = PayConstant.PAY_URL + "jft/Order/SDKQuery";
        // Mode 0 signs key=value pairs joined by &. The nonce is the current time to the second,
        // so calls in different seconds build different URLs.
        ParamBuilder builder = new ParamBuilder()
                .setMode(0)
                .setSeparator("&")
                .setUpperCase(true)
                .put("p1_mchid", payInfo.getMch()) /*商户号*/
                .put("p2_tokens", token) /*支付token*/
                .put("p3_nonce", CommonUtil.formatNow("yyyyMMddHHmmss")); /*随机串，取当前时间*/
        String sign = builder.sign(payInfo.getSign());
        return url + "?" + builder.toQueryString("p4_sign", sign);
    }

    /**
     * @see PayChannel#queryResult()
     */
    @Override
    public void queryResult() {
        HttpUtils.fetchTextAsync(payInfo.getQueryUrl(), new HttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject object = new JSONObject(result);
                    // Only the first record of the data array is checked; an empty or missing
                    // array throws JSONException and reports A007.
                    JSONObject data = object.getJSONArray("data").getJSONObject(0);
                    String payStatus = data.getString("payStatus");
                    if (payStatus.equals("1")) {
                        String listId = data.getString("listId");
                        String mchid = data.getString("mchid");
                        String orderId = data.getString("orderId");
                        String payMoney = data.getString("payMoney");
                        String payTime = data.getString("payTime");
                        String responseSign = data.getString("sign");
                        // The verification signature is rebuilt over six response fields with mode
                        // 0 and no upper-casing, so it must match the server's value exactly,
                        // including letter case.
                        ParamBuilder builder = new ParamBuilder()
                                .setMode(0)
                                .setSeparator("&")
                                .put("listId", listId)
                                .put("mchid", mchid)      /*商户号*/
                                .put("orderId", orderId)
                                .put("payStatus", payStatus)/*支付状态*/
                                .put("payMoney", payMoney)  /*交易金额*/
                                .put("payTime", payTime);  /*交易时间*/
                        String sign = builder.sign(payInfo.getSign());
                        if (sign.equals(responseSign)) { // 校验签名成功
                            handleResult("A001"); // 支付成功
                            return;
                        }
                    }
                    // Reached when payStatus is not 1 or the signature differs. A002 goes through
                    // the retry loop in handleResult before it is reported as a failure.
                    handleResult("A002"); // 未完成支付
                } catch (JSONException e) {
                    e.printStackTrace();
                    handleResult("A007");
                }
            }

            @Override
            public void onError(Exception exception) {
                handleResult("A007");
            }
        });
    }
}
