// Stand-in for the xiaoxiaobei (小小贝) pay SDK's com.payment.sdk.PayService (not served here).
// pay() opens the channel's pay page outside the app; queryOrder() asks the channel's query URL whether the
// order was paid, through the SDK's own com.payment.sdk.query.QueryRequest.
package com.payment.sdk;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.payment.sdk.query.QueryRequest;
import com.pay.sdk.PayCallback;

public class PayService {
    private final int merchantId;

    PayService(int merchantId) {
        this.merchantId = merchantId;
    }

    /**
     * Opens the pay page. The result is not known here: the caller queries the order when the user comes back.
     */
    public void pay(Activity activity, String payUrl, String orderNo, String sign, PayCallback callback) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(payUrl)));
    }

    /**
     * @param sign the query's signature (md5 of cporderid, merchantID and key)
     */
    public void queryOrder(String orderNo, String sign, PayCallback callback) {
        new QueryRequest(merchantId, orderNo, sign, callback).query();
    }
}
