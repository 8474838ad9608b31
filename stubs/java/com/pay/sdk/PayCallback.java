// Stand-in for the xiaoxiaobei (小小贝) pay SDK's com.pay.sdk.PayCallback (not served here).
package com.pay.sdk;

public interface PayCallback {
    /** code 20000 is success; result is then the answer's JSON, otherwise a message. */
    void onResult(int code, String result);
}
