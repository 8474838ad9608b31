package sdk.pay;

import android.annotation.TargetApi;
import android.os.Build;
import android.text.TextUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 接受各种ERROR,SUCCESS消息
 */
final class PayWebViewClient extends WebViewClient {
    @Override
    public void onPageFinished(WebView webView, String url) {
        // Once the page is done, network images are allowed again, and automatic image loading is
        // switched on if it was off.
        webView.getSettings().setBlockNetworkImage(false);
        if(! webView.getSettings().getLoadsImagesAutomatically()) {
            PayLogUtil.log("setLoadsImagesAutomatically");
            webView.getSettings().setLoadsImagesAutomatically(true);
        }
        PayLogUtil.log("onPageFinished url = " + url);
        if (url.startsWith("alipays://") ||
                url.contains("alipayqr")||
                url.startsWith("intent://")) {
            payWebView.payByAlipay(url);
        } else if (url.startsWith("weixin://")) {
            payWebView.payByWechat(url);
        }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode,
                                      String description, String failingUrl) {
        PayLogUtil.log("onReceivedError failingUrl = " + failingUrl);
        // Null or empty failing URLs are ignored; any other URL goes to the Alipay path, whatever
        // its scheme.
        if (!TextUtils.isEmpty(failingUrl)) {
            payWebView.payByAlipay(failingUrl);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // This form of the callback exists from Lollipop on; the request URL is null-checked
        // before it is converted and forwarded.
        PayLogUtil.log("onReceivedError request = " + request.getUrl());
        if (request.getUrl() != null) {
            String url = request.getUrl().toString();
            if (!TextUtils.isEmpty(url)) {
                payWebView.payByAlipay(url);
            }
        }
    }

    final PayWebView payWebView;

    PayWebViewClient(PayWebView payWebView) {
        this.payWebView = payWebView;
    }
}
