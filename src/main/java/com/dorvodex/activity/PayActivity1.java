package com.dorvodex.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.dorvodex.R;
import com.dorvodex.model.HongbaoSettings;
import com.dorvodex.util.CommonUtil;
import com.dorvodex.util.HttpUtils;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity1 extends BaseActivity {
    private ProgressDialog progressDialog;
    private long resumeTime;
    private boolean resumePending = false;

    private String vipType;
    private float price;
    private String orderNo;
    private String payType;

    private WebView webView;

    //region 支付结果检测

    private void queryOrderStatus() {
        progressDialog = ProgressDialog.show(this, "提示", "正在查询支付结果中...");

        String api = "http://pay.example/cgi/pay.ashx/order/info.json?orderno=" + orderNo + "&paytype=" + payType;
        HttpUtils.fetchTextAsync(api, new HttpUtils.ResultCallback<String>() {
            @Override
            public void onError(Exception e) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) progressDialog.dismiss();
                        Toast.makeText(PayActivity1.this, "支付失败！", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }

            @Override
            public void onSuccess(final String response) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) progressDialog.dismiss();
                        try {
                            JSONObject obj = new JSONObject(response);
                            if (obj.getString("transStatus").equalsIgnoreCase("A001")) {
                                Toast.makeText(PayActivity1.this, "支付成功！", Toast.LENGTH_SHORT).show();
                                HongbaoSettings.getInstance(PayActivity1.this).applyToFeatures(vipType, true);
                                finish();
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Toast.makeText(PayActivity1.this, "支付失败！", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
        });
    }

    //endregion

    //region 组件重写，包括：Activity的生命周期函数，切换界面动画，系统回调函数，关闭支付页面等等

    private void loadPayUrl(String url) {
        webView = new WebView(this);
        webView.setInitialScale(1);
        WebSettings settings = webView.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);//隐藏缩放按钮
        settings.setUseWideViewPort(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // 交给外部应用打开支付链接，返回后查询支付结果
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                startActivity(intent);

                resumePending = true;
                resumeTime = System.currentTimeMillis();
                if (progressDialog != null) progressDialog.dismiss();
                return true;
            }
        });
        webView.loadUrl(url);
        setContentView(webView);
    }

    private void loadPayHtml(String html) {
        webView = new WebView(this);
        webView.setInitialScale(1);
        WebSettings settings = webView.getSettings();
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);//隐藏缩放按钮
        settings.setUseWideViewPort(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setAllowFileAccess(true);
        settings.setDomStorageEnabled(true);
        settings.setDefaultTextEncodingName("UTF-8");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return true;
            }
        });
        webView.loadData(html, "text/html", "UTF-8");
        setContentView(webView);
    }

    @Override
    public void finish() {
        super.finish();
        resumePending = false;
        overridePendingTransition(R.anim.no_change, R.anim.zoom_out);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.zoom_in, R.anim.no_change);

        resumePending = false;
        progressDialog = ProgressDialog.show(this, "提示", "正在获取预支付订单中...");

        Intent intent = getIntent();
        String name = CommonUtil.urlEncode(intent.getStringExtra("name"));
        vipType = intent.getStringExtra("vipType");
        price = intent.getFloatExtra("price", 128);
        payType = intent.getStringExtra("payType");

        if (payType.equals("weixin") && !CommonUtil.isAppInstalled(this, "com.tencent.mm")) {
            Toast.makeText(this, "您的手机未安装微信,无法完成支付！", Toast.LENGTH_SHORT).show();
            if (progressDialog != null) progressDialog.dismiss();
            finish();
            return;
        }

        int salt = new Random().nextInt(Integer.MAX_VALUE);
        orderNo = CommonUtil.formatNow("yyyyMMddHHmmss") + "-" + CommonUtil.md5(CommonUtil.getDeviceId(this) + System.currentTimeMillis() + salt);

        String api = "http://pay.example/cgi/pay.ashx/pay.json?ordername=" + name
                + "&orderamt=" + ((int)(price * 100 + 0.5f)) + "&orderno=" + orderNo + "&paytype=" + payType;

        HttpUtils.fetchTextAsync(api, new HttpUtils.ResultCallback<String>() {
            @Override
            public void onError(Exception e) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null) progressDialog.dismiss();
                        Toast.makeText(PayActivity1.this, "网络连接失败，请稍候重试！", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }

            @Override
            public void onSuccess(final String response) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (payType.equals("alipay")) {
                            loadPayHtml(response);
                        } else {
                            try {
                                JSONObject obj = new JSONObject(response);
                                String respCode = obj.getString("responseCode");
                                if (respCode.equalsIgnoreCase("A001")) {
                                    String payNo = obj.getString("tn");
                                    payNo = CommonUtil.urlEncode(payNo);
                                    loadPayUrl("http://pay.example/cgi/pay.ashx/callclient.do?q=" + payNo + "&type=" + payType);
                                    return;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            if (progressDialog != null) progressDialog.dismiss();
                            Toast.makeText(PayActivity1.this, "下单失败，请稍候重试！", Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (resumePending) {
            queryOrderStatus();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    //endregion
}
