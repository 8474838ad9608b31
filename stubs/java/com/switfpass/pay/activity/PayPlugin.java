// Stand-in for the Swiftpass (威富通) pay SDK's com.switfpass.pay.activity.PayPlugin (not served here).
// The SDK pays through WeChat, a host app that is not rebuilt: the order's token goes to it as a WeChat Pay
// request; whether the order was paid is learnt only from the order query.
package com.switfpass.pay.activity;

import android.app.Activity;

import com.switfpass.pay.bean.RequestMsg;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class PayPlugin {

    public static void unifiedAppPay(Activity activity, RequestMsg msg) {
        PayReq req = new PayReq();
        req.appId = msg.getAppId();
        req.prepayId = msg.getTokenId();
        IWXAPI api = WXAPIFactory.createWXAPI(activity, msg.getAppId());
        api.registerApp(msg.getAppId());
        api.sendReq(req);
    }
}
