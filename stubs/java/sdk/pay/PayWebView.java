// Stand-in for the Junfutong (君付通) pay SDK's sdk.pay.PayWebView (not served here). Alipay and WeChat are
// host apps that are not rebuilt: the pay page's app links are handed to them by intent.
package sdk.pay;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import java.net.URISyntaxException;

/** The pay page of a PayWebViewActivity; it becomes the activity's content. */
public class PayWebView extends WebView {
    private static final String ALIPAY_PACKAGE = "com.eg.android.AlipayGphone";
    private static final String WECHAT_PACKAGE = "com.tencent.mm";

    private final PayWebViewActivity activity;

    public PayWebView(PayWebViewActivity activity) {
        super(activity);
        this.activity = activity;
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        // images wait until the page has finished (PayWebViewClient.onPageFinished)
        settings.setBlockNetworkImage(true);
        setWebViewClient(new PayWebViewClient(this));
        activity.setContentView(this);
    }

    /** Hands the link (alipays://, an Alipay QR link or an intent:// link) to Alipay and closes the page. */
    public void payByAlipay(String url) {
        Intent intent;
        if (url.startsWith("intent://")) {
            try {
                intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME);
            } catch (URISyntaxException e) {
                PayLogUtil.log("payByAlipay bad url = " + url);
                activity.finish();
                return;
            }
        } else {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(ALIPAY_PACKAGE);
        }
        startPayApp(intent, "未安装支付宝，无法完成支付！");
    }

    /** Hands the weixin:// link to WeChat and closes the page. */
    public void payByWechat(String url) {
        startPayApp(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setPackage(WECHAT_PACKAGE),
                "未安装微信，无法完成支付！");
    }

    private void startPayApp(Intent intent, String missingText) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, missingText, Toast.LENGTH_SHORT).show();
        }
        // the paying activity queries the order when it comes back
        activity.finish();
    }
}
