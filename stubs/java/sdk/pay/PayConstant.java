// Stand-in for the Junfutong (君付通) pay SDK's sdk.pay.PayConstant (not served here).
package sdk.pay;

public final class PayConstant {
    /** Base of the channel's server (token, pay page and order query). */
    public static final String PAY_URL = "http://junfutong.example/";

    private PayConstant() {
    }
}
