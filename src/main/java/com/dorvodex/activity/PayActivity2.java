/*
 * Runs one payment inside a full-screen WebView. onCreate builds a unique order number and loads
 * the pay URL, with the price in cents. PayWebViewClient intercepts every navigation: web links
 * load in place and re-arm a 20-second timeout (message 0), while app-scheme links are handed to
 * another app and set launchedExternalApp. Each resume after that hand-off posts message 1, which
 * queries the order status; a transStatus of A001 enables features for vipType and calls
 * onPaySuccess. The static pay fields and listener are only read here and are dereferenced without
 * checks, so callers must set them before starting the activity.
 */
package com.dorvodex.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dorvodex.model.HongbaoSettings;
import com.dorvodex.util.CommonUtil;
import com.dorvodex.util.HttpUtils;
import com.dorvodex.util.PrefsUtil;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity2 extends BaseActivity {
    public interface PayResultListener {
        void onPaySuccess();
        void onPayFailed();
    }

    /**
     * Static, so these values are shared by every instance and outlive each one.
     */
    private static float price;
    private static String payType;
    private static String vipType;
    private static String orderName;
    private static PayResultListener resultListener;

    /**
     * Runs on the main looper: what 0 is the page-load timeout and what 1 is the delayed status
     * query posted from onResume.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 0:
                    // 网络连接超时
                    Toast.makeText(PayActivity2.this, "网络连接超时，请稍候再试！", Toast.LENGTH_SHORT).show();
                    // A timeout closes the screen without notifying resultListener.
                    finish();
                    break;
                case 1:
                    // 查询支付结果
                    queryPayResult();
                    break;
            }
            return true;
        }
    });

    private String orderNo;
    private static ProgressDialog progressDialog;
    private WebView webView;

    /**
     * Nothing in this class resets it, so once an external app has been opened every later resume
     * schedules another status query.
     */
    private boolean launchedExternalApp;

    class PayWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Any navigation shows the previous load got a response, so its pending timeout is
            // dropped; the branches below arm a new one only when they load another page.
            if (handler.hasMessages(0)) {
                handler.removeMessages(0);
            }
            if (payType.equals("weixin")) {
                handleWeixinUrl(url);
            } else {
                handleAlipayUrl(view, url);
            }
            // Returning true keeps the WebView from loading the URL itself, so only the handlers
            // decide what happens.
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }

    private void handleAlipayUrl(WebView view, String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            view.loadUrl(url);
            handler.sendEmptyMessageDelayed(0, 20000);
        } else if (url.startsWith("alipays://")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            launchedExternalApp = true;
        }
    }

    private void handleWeixinUrl(String url) {
        // Unlike the other path, any URL that is not one of these two schemes is loaded in the
        // WebView, whatever its scheme.
        if (url.startsWith("weixin://") || url.startsWith("mqqapi://")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            launchedExternalApp = true;
        } else {
            webView.loadUrl(url);
            handler.sendEmptyMessageDelayed(0, 20000);
        }
    }

    /**
     * Stores price, vipType and the status-query URL through PrefsUtil, using type codes 4 and 1.
     * It then closes the screen and calls onPayFailed, so the listener hears about errors but not
     * about an unpaid order.
     */
    private void onNetworkError(String requestUrl) {
        PrefsUtil.putDefaultPref(this, "price", price, 4);
        PrefsUtil.putDefaultPref(this, "vipType", vipType, 1);
        PrefsUtil.putDefaultPref(this, "jihuoUrl", requestUrl, 1);
        Toast.makeText(this, "网络异常，请重试！", Toast.LENGTH_SHORT).show();
        finish();
        resultListener.onPayFailed();
    }

    private void initWebView() {
        webView = new WebView(this);

        WebSettings settings = webView.getSettings();
        settings.setLoadWithOverviewMode(true);
        // The pay pages run scripts and use DOM storage, and redirects they make still pass
        // through shouldOverrideUrlLoading.
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");

        webView.setWebViewClient(new PayWebViewClient());

        setContentView(webView);
    }

    private void requestPayUrl() {
        // A 14-digit timestamp followed by an MD5 of device id, current millis and a random int,
        // so two orders created in the same second still differ.
        orderNo = CommonUtil.formatNow("yyyyMMddHHmmss") + CommonUtil.md5(CommonUtil.getDeviceId(this) + System.currentTimeMillis() + new Random().nextInt(Integer.MAX_VALUE));
        String orderNameUrl = CommonUtil.urlEncode(orderName);
        // Rounds to whole cents, e.g. 9.9F * 100 gives about 989.99994, and adding 0.5 then
        // truncating yields 990.
        int priceInt = (int) (price * 100.0F + 0.5F);
        String url = "http://pay.service.example/cgi/pay.ashx/pay.json?ordername=" + orderNameUrl + "&orderamt=" + priceInt + "&orderno=" + orderNo + "&paytype=" + payType + "&mode=url";
        // The timeout is armed before the load starts, so a server that never answers still ends
        // the activity after 20 seconds.
        handler.sendEmptyMessageDelayed(0, 20000);
        webView.loadUrl(url);
    }

    private String getPayResultUrl() {
        return "http://pay.service.example/cgi/pay.ashx/order/info.json?orderno=" + orderNo + "&paytype=" + payType;
    }

    private void queryPayResult() {
        // The dialog is static and cleared in finish, so an existing one is reused and only its
        // text is changed.
        if (progressDialog != null) {
            progressDialog.setMessage("正在查询支付结果...");
        } else {
            progressDialog = ProgressDialog.show(this, "提示", "正在查询支付结果...");
        }
        final String requestUrl = getPayResultUrl();
        HttpUtils.fetchTextAsync(requestUrl, new HttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(final String response) {
                // Both callbacks hop to the UI thread before showing toasts or calling finish.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A missing transStatus or a body that is not JSON throws
                            // JSONException and is handled like a network error.
                            String transStatus = jsonObject.getString("transStatus");
                            if (transStatus.equalsIgnoreCase("A001")) {
                                Toast.makeText(PayActivity2.this, "支付成功！", Toast.LENGTH_SHORT).show();
                                HongbaoSettings.getInstance(PayActivity2.this).applyToFeatures(vipType, true);
                                finish();
                                resultListener.onPaySuccess();
                            } else {
                                Toast.makeText(PayActivity2.this, "用户未支付！", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            onNetworkError(requestUrl);
                        }
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onNetworkError(requestUrl);
                    }
                });
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initWebView();
        requestPayUrl();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A query still pending when the user leaves is cancelled; coming back to the activity
        // schedules a new one.
        if (handler.hasMessages(1)) {
            handler.removeMessages(1);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void finish() {
        super.finish();
        // The WebView is stopped and destroyed after super.finish(), and the dialog is dismissed
        // and cleared so the next instance builds a fresh one.
        if (webView != null) {
            webView.stopLoading();
            webView.destroy();
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onBackPressed() {}

    @Override
    protected void onResume() {
        super.onResume();
        if (launchedExternalApp) {
            // The 600 ms delay gives the activity time to settle after returning from the payment
            // app before the query runs.
            handler.sendEmptyMessageDelayed(1, 600);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
