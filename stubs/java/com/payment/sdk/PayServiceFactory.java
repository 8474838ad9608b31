// Stand-in for the xiaoxiaobei (小小贝) pay SDK's com.payment.sdk.PayServiceFactory (not served here).
package com.payment.sdk;

public final class PayServiceFactory {

    /** The pay service of the merchant. */
    public static PayService getService(int merchantId) {
        return new PayService(merchantId);
    }

    private PayServiceFactory() {
    }
}
