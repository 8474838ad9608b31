// Stand-in for the Junfutong (君付通) pay SDK's sdk.pay.PayUtil (not served here).
// It opens the channel's pay page for the order's token in PayWebViewActivity, which hands the payment to
// Alipay or WeChat; whether the order was paid is learnt only from the channel's order query.
package sdk.pay;

import android.app.Activity;
import android.content.Intent;

public class PayUtil {
    private final Activity activity;
    private final PayUtilListener listener;
    private String token;
    private String appId;
    private String code;
    private String mch;

    public PayUtil(Activity activity) {
        this.activity = activity;
        this.listener = activity instanceof PayUtilListener ? (PayUtilListener) activity : null;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * The merchant's parameters. The stand-in's pay page needs only appId, code and mch (key and vector encrypt
     * the real SDK's request, sign signs it).
     */
    public void setPayParam(String appId, String key, String vector, String code, String mch, String sign) {
        this.appId = appId;
        this.code = code;
        this.mch = mch;
    }

    /** Opens the pay page of the token for the pay type; may be called from a worker thread. */
    public void getPayParam(final int payType) {
        final String url = PayConstant.PAY_URL + code + "/sdk/pay?token=" + token + "&paytype=" + payType
                + "&mchid=" + mch + "&appid=" + appId;
        PayLogUtil.log("getPayParam url = " + url);
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onPayProgressDialog();
                }
                activity.startActivity(new Intent(activity, PayWebViewActivity.class)
                        .putExtra(PayWebViewActivity.EXTRA_URL, url));
                if (listener != null) {
                    listener.onPayDataResult();
                }
            }
        });
    }
}
