/*
 * Lets the user confirm or abandon a pending payment. Pressing the paid button makes checkPayment
 * read the stored query URL and platform from default preferences and pass the URL to one of six
 * query methods. Each of those asks the platform for the order's status and reads the reply in
 * that platform's own format. A confirmed payment applies the stored vipType through
 * HongbaoSettings and records the payment with Analytics. checkPayment creates the shared
 * progressDialog and the query callbacks dismiss it. A definite paid or unpaid answer removes
 * queryUrl and closes the screen, while failures leave both in place so the button can be pressed
 * again.
 */
package com.dorvodex.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.analytics.tracker.Analytics;
import com.pay.sdk.PayCallback;
import com.payment.sdk.PayServiceFactory;
import com.dorvodex.R;
import com.dorvodex.model.HongbaoSettings;
import com.dorvodex.util.CommonUtil;
import com.dorvodex.util.HttpUtils;
import com.dorvodex.util.PrefsUtil;
import com.switfpass.pay.utils.XmlUtils;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the four views wired up in onCreate, so every user action on this
 * screen arrives through onClick.
 */
public class JihuoActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Created only by checkPayment, so it stays null until the paid button is first pressed; every
     * dismissal checks for null for that reason.
     */
    private ProgressDialog progressDialog;

    /**
     * GETs the stored query URL and expects a JSON object whose transStatus field is compared to a
     * fixed code; this format is shared by five platform names in checkPayment.
     */
    private void queryTransStatus(String url) {
        HttpUtils.fetchTextAsync(url, new HttpUtils.ResultCallback<String>() {
            @Override
            public void onError(Exception e) {
                // The result is posted to the UI thread before the toast and dialog are touched,
                // and the same pattern repeats in the other HTTP-based query methods.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(JihuoActivity.this, "网络异常，请重试！", Toast.LENGTH_SHORT).show();
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }

            @Override
            public void onSuccess(final String body) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jo = new JSONObject(body);
                            // The comparison ignores case; a missing transStatus key throws
                            // JSONException and lands in the catch below, not in the unpaid
                            // branch.
                            if (jo.getString("transStatus").equalsIgnoreCase("A001")) {
                                // The passed-in true together with the stored vipType grants the
                                // purchased features; the same pair of calls appears in every
                                // success branch of this class.
                                HongbaoSettings.getInstance(JihuoActivity.this).applyToFeatures((String) PrefsUtil.getDefaultPref(JihuoActivity.this, "vipType", 1), true);
                                // The last argument tags the stored platform with a suffix, so a
                                // platform of "qr" is recorded as "qr,jihuo"; price is read from
                                // preferences and cast to float.
                                Analytics.recordPayment((String) PrefsUtil.getDefaultPref(JihuoActivity.this, "payType", 1), (String) PrefsUtil.getDefaultPref(JihuoActivity.this, "orderNo", 1), true, (String) PrefsUtil.getDefaultPref(JihuoActivity.this, "vipType", 1), (float) PrefsUtil.getDefaultPref(JihuoActivity.this, "price", 4), PrefsUtil.getDefaultPref(JihuoActivity.this, "platform", 1) + ",jihuo");
                                Toast.makeText(JihuoActivity.this, "支付成功！", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(JihuoActivity.this, "用户未支付！", Toast.LENGTH_SHORT).show();
                            }
                            // Clearing queryUrl after either answer makes a later check see an
                            // empty URL and report unpaid at once, without querying again.
                            PrefsUtil.removeDefaultPref(JihuoActivity.this, "queryUrl");
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(JihuoActivity.this, "网络异常，请重试！", Toast.LENGTH_SHORT).show();
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * The argument named url is not an address: it is sent as the form body of a POST to a fixed
     * gateway, and the reply is XML.
     */
    private void queryXmlPayStatus(String url) {
        HttpUtils.postFormAsync("https://pay.swiftpass.cn/pay/gateway", url, new HttpUtils.ResultCallback<String>() {
            @Override
            public void onError(Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(JihuoActivity.this, "网络异常，请重试！", Toast.LENGTH_SHORT).show();
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }

            @Override
            public void onSuccess(final String body) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null map from the XML parser is treated like a network failure,
                        // keeping queryUrl for a retry.
                        Map<String, String> map = XmlUtils.parse(body);
                        if (map != null) {
                            // Two levels are checked in order: status "0" means the query itself
                            // succeeded, and only then does trade_state decide paid or unpaid.
                            if (map.get("status").equals("0")) {
                                if (map.get("trade_state").equals("SUCCESS")) {
                                    HongbaoSettings.getInstance(JihuoActivity.this).applyToFeatures((String) PrefsUtil.getDefaultPref(JihuoActivity.this, "vipType", 1), true);
                                    Analytics.recordPayment((String) PrefsUtil.getDefaultPref(JihuoActivity.this, "payType", 1), (String) PrefsUtil.getDefaultPref(JihuoActivity.this, "orderNo", 1), true, (String) PrefsUtil.getDefaultPref(JihuoActivity.this, "vipType", 1), (float) PrefsUtil.getDefaultPref(JihuoActivity.this, "price", 4), PrefsUtil.getDefaultPref(JihuoActivity.this, "platform", 1) + ",jihuo");
                                    Toast.makeText(JihuoActivity.this, "支付成功！", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(JihuoActivity.this, "用户未支付！", Toast.LENGTH_SHORT).show();
                                }
                                PrefsUtil.removeDefaultPref(JihuoActivity.this, "queryUrl");
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                finish();
                            } else {
                                Toast.makeText(JihuoActivity.this, "网络异常，请重试！", Toast.LENGTH_SHORT).show();
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                            }
                        } else {
                            Toast.makeText(JihuoActivity.this, "网络异常，请重试！", Toast.LENGTH_SHORT).show();
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * The reply is decoded as GB2312 and searched as plain text, with no structured parsing.
     */
    private void queryGbkPayStatus(String url) {
        HttpUtils.fetchTextAsyncWithCharset(url, "GB2312", new HttpUtils.ResultCallback<String>() {
            @Override
            public void onError(Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(JihuoActivity.this, "网络异常，请重试！", Toast.LENGTH_SHORT).show();
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }

            @Override
            public void onSuccess(final String body) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the substring is tested, so any reply without it counts as unpaid;
                        // with no parse step, every successful fetch closes the screen.
                        if (body.contains("rb_PayStatus=SUCCESS")) {
                            HongbaoSettings.getInstance(JihuoActivity.this).applyToFeatures((String) PrefsUtil.getDefaultPref(JihuoActivity.this, "vipType", 1), true);
                            Analytics.recordPayment((String) PrefsUtil.getDefaultPref(JihuoActivity.this, "payType", 1), (String) PrefsUtil.getDefaultPref(JihuoActivity.this, "orderNo", 1), true, (String) PrefsUtil.getDefaultPref(JihuoActivity.this, "vipType", 1), (float) PrefsUtil.getDefaultPref(JihuoActivity.this, "price", 4), PrefsUtil.getDefaultPref(JihuoActivity.this, "platform", 1) + ",jihuo");
                            Toast.makeText(JihuoActivity.this, "支付成功！", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(JihuoActivity.this, "用户未支付！", Toast.LENGTH_SHORT).show();
                        }
                        PrefsUtil.removeDefaultPref(JihuoActivity.this, "queryUrl");
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        finish();
                    }
                });
            }
        });
    }

    /**
     * Expects a JSON object holding a data array and reads payStatus from its first element; an
     * empty array or missing key throws JSONException and is handled as a network error.
     */
    private void queryJsonDataPayStatus(String url) {
        HttpUtils.fetchTextAsync(url, new HttpUtils.ResultCallback<String>() {
            @Override
            public void onError(Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(JihuoActivity.this, "网络异常，请重试！", Toast.LENGTH_SHORT).show();
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }

            @Override
            public void onSuccess(final String body) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jo = new JSONObject(body);
                            // The status is compared as the string "1", so a numeric 1 stored in
                            // the JSON would not match and the order would be reported unpaid.
                            if (jo.getJSONArray("data").getJSONObject(0).getString("payStatus").equals("1")) {
                                HongbaoSettings.getInstance(JihuoActivity.this).applyToFeatures((String) PrefsUtil.getDefaultPref(JihuoActivity.this, "vipType", 1), true);
                                Analytics.recordPayment((String) PrefsUtil.getDefaultPref(JihuoActivity.this, "payType", 1), (String) PrefsUtil.getDefaultPref(JihuoActivity.this, "orderNo", 1), true, (String) PrefsUtil.getDefaultPref(JihuoActivity.this, "vipType", 1), (float) PrefsUtil.getDefaultPref(JihuoActivity.this, "price", 4), PrefsUtil.getDefaultPref(JihuoActivity.this, "platform", 1) + ",jihuo");
                                Toast.makeText(JihuoActivity.this, "支付成功！", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(JihuoActivity.this, "用户未支付！", Toast.LENGTH_SHORT).show();
                            }
                            PrefsUtil.removeDefaultPref(JihuoActivity.this, "queryUrl");
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(JihuoActivity.this, "网络异常，请重试！", Toast.LENGTH_SHORT).show();
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Like queryXmlPayStatus, the stored value is posted as the form body to a fixed endpoint, and
     * the JSON reply carries an integer status.
     */
    private void queryBeifubaoStatus(String url) {
        HttpUtils.postFormAsync("http://payquery.example/ali_pay/merchantsearch", url, new HttpUtils.ResultCallback<String>() {
            @Override
            public void onError(Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(JihuoActivity.this, "网络异常，请重试！", Toast.LENGTH_SHORT).show();
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }

            @Override
            public void onSuccess(final String body) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject jo = new JSONObject(body);
                            // Only status 1 counts as paid; any other integer value is reported as
                            // unpaid and still clears queryUrl.
                            if (jo.getInt("status") == 1) {
                                HongbaoSettings.getInstance(JihuoActivity.this).applyToFeatures((String) PrefsUtil.getDefaultPref(JihuoActivity.this, "vipType", 1), true);
                                Analytics.recordPayment((String) PrefsUtil.getDefaultPref(JihuoActivity.this, "payType", 1), (String) PrefsUtil.getDefaultPref(JihuoActivity.this, "orderNo", 1), true, (String) PrefsUtil.getDefaultPref(JihuoActivity.this, "vipType", 1), (float) PrefsUtil.getDefaultPref(JihuoActivity.this, "price", 4), PrefsUtil.getDefaultPref(JihuoActivity.this, "platform", 1) + ",jihuo");
                                Toast.makeText(JihuoActivity.this, "支付成功！", Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(JihuoActivity.this, "用户未支付！", Toast.LENGTH_SHORT).show();
                            }
                            PrefsUtil.removeDefaultPref(JihuoActivity.this, "queryUrl");
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            Toast.makeText(JihuoActivity.this, "网络异常，请重试！", Toast.LENGTH_SHORT).show();
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Uses the payment SDK instead of HttpUtils: the stored xxbmch value is parsed as an int to
     * pick the service, and the stored orderNo is queried along with the stored URL.
     */
    private void queryXiaoxiaobeiStatus(String url) {
        String merchantId = (String) PrefsUtil.getDefaultPref(this, "xxbmch", 1);
        String orderNo = (String) PrefsUtil.getDefaultPref(this, "orderNo", 1);
        PayServiceFactory.getService(Integer.parseInt(merchantId))
                .queryOrder(orderNo, url, new PayCallback() {
                    @Override
                    public void onResult(int code, String result) {
                        // 20000 is the channel's success code
                        if (code == 20000) {
                            try {
                                JSONObject jo = new JSONObject(result);
                                // A missing info object throws and falls to the failure path
                                // below, while a missing result inside info yields 0 from optInt
                                // and is reported as unpaid.
                                if (jo.getJSONObject("info").optInt("result") == 1) {
                                    HongbaoSettings.getInstance(JihuoActivity.this).applyToFeatures((String) PrefsUtil.getDefaultPref(JihuoActivity.this, "vipType", 1), true);
                                    Analytics.recordPayment((String) PrefsUtil.getDefaultPref(JihuoActivity.this, "payType", 1), (String) PrefsUtil.getDefaultPref(JihuoActivity.this, "orderNo", 1), true, (String) PrefsUtil.getDefaultPref(JihuoActivity.this, "vipType", 1), (float) PrefsUtil.getDefaultPref(JihuoActivity.this, "price", 4), PrefsUtil.getDefaultPref(JihuoActivity.this, "platform", 1) + ",jihuo");
                                    Toast.makeText(JihuoActivity.this, "支付成功！", Toast.LENGTH_SHORT).show();
                                } else {
                                    Toast.makeText(JihuoActivity.this, "用户未支付！", Toast.LENGTH_SHORT).show();
                                }
                                PrefsUtil.removeDefaultPref(JihuoActivity.this, "queryUrl");
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                }
                                finish();
                                // Returning here skips the failure toast that follows, which is
                                // otherwise reached both by a non-20000 code and by a JSON parse
                                // error.
                                return;
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // Both failure routes share this path, so queryUrl is kept and the
                        // activity stays open for another attempt.
                        Toast.makeText(JihuoActivity.this, "网络异常，请重试！", Toast.LENGTH_SHORT).show();
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                });
    }

    /**
     * Entry point of the check, run from the paid button; it decides between answering locally and
     * starting one asynchronous query.
     */
    private void checkPayment() {
        String url = (String) PrefsUtil.getDefaultPref(this, "queryUrl", 1);
        // With no stored query URL there is nothing to ask, so the order is reported unpaid
        // straight away.
        if (CommonUtil.isEmpty(url)) {
            Toast.makeText(this, "用户未支付！", Toast.LENGTH_SHORT).show();
            finish();
        } else {
            // The dialog is shown before the platform is checked, so each query method can assume
            // it exists when its callback runs.
            progressDialog = ProgressDialog.show(this, null, "正在查询支付结果...");
            String platform = (String) PrefsUtil.getDefaultPref(this, "platform", 1);
            // An empty platform clears the stored URL and closes the screen without any query or
            // toast.
            if (CommonUtil.isEmpty(platform)) {
                PrefsUtil.removeDefaultPref(this, "queryUrl");
                finish();
            } else {
                // each payment platform reports its status in its own format
                switch (platform) {
                    // These five platform names all report through the same transStatus JSON
                    // format, so they share one query method.
                    case "wap":
                    case "pub":
                    case "intentPub":
                    case "qr":
                    case "beifubaoQR":
                        queryTransStatus(url);
                        break;
                    case "weifutong":
                        queryXmlPayStatus(url);
                        break;
                    case "yibaite":
                        queryGbkPayStatus(url);
                        break;
                    case "junfutongPub":
                        queryJsonDataPayStatus(url);
                        break;
                    case "beifubao":
                        queryBeifubaoStatus(url);
                        break;
                    case "xiaoxiaobeiPub":
                        queryXiaoxiaobeiStatus(url);
                        break;
                    // Any platform name not listed is treated as unpaid and its stored URL is
                    // discarded.
                    default:
                        Toast.makeText(this, "用户未支付！", Toast.LENGTH_SHORT).show();
                        PrefsUtil.removeDefaultPref(this, "queryUrl");
                        finish();
                        break;
                }
            }
        }
    }

    /**
     * Every exit path in this class calls finish, so overriding it gives all of them the same
     * closing animation.
     */
    @Override
    public void finish() {
        super.finish();
        // Pairs with the zoom_in entry animation set in onCreate.
        overridePendingTransition(R.anim.no_change, R.anim.zoom_out);
    }

    /**
     * Dispatches on view id; checkPayment is the only branch that may keep the screen open while a
     * query runs.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Closing keeps queryUrl, unlike the other exits, so a later visit can still check the
        // same pending order.
        if (id == R.id.close_iv) {
            finish();
        } else if (id == R.id.payed_btn) {
            checkPayment();
        } else if (id == R.id.nopay_btn) {
            Toast.makeText(this, "用户未支付！", Toast.LENGTH_SHORT).show();
            PrefsUtil.removeDefaultPref(this, "queryUrl");
            finish();
        } else {
            CommonUtil.joinGroup(this, HongbaoSettings.getInstance(this).getGroupId());
            PrefsUtil.removeDefaultPref(this, "queryUrl");
            finish();
        }
    }

    /**
     * Inflates the layout and registers this activity as the listener for its four buttons.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jihuo);
        // Starts the zoom_in entry animation; finish plays the matching zoom_out on the way out.
        overridePendingTransition(R.anim.zoom_in, R.anim.no_change);
        findViewById(R.id.close_iv).setOnClickListener(this);
        findViewById(R.id.payed_btn).setOnClickListener(this);
        findViewById(R.id.nopay_btn).setOnClickListener(this);
        findViewById(R.id.kf_btn).setOnClickListener(this);
    }
}
