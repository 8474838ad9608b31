// Stand-in for the Junfutong (君付通) pay SDK's sdk.pay.PayUtilListener (not served here).
package sdk.pay;

/** Implemented by the activity a PayUtil is made with. */
public interface PayUtilListener {
    void onPayStatus(int status, String orderNo, String money, String message);

    /** The pay page is being prepared. */
    void onPayProgressDialog();

    void onPayException(int code, String message);

    /** The pay page has been opened. */
    void onPayDataResult();
}
