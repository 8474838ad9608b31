/*
 * Starts a payment. pay stops while an earlier order awaits confirmation or another attempt is
 * running, checks that the app for the pay type is installed, then fetches a remote JSON channel
 * list. selectChannel picks one entry from the array for that pay type using a random number from
 * 0 to 99 and copies its platform and credentials into the PayInfo; pay then opens PayActivity or
 * reports maintenance. The static paying flag and progress dialog are shared across calls.
 */
package com.dorvodex.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.Toast;

import com.dorvodex.R;
import com.dorvodex.model.HongbaoSettings;
import com.dorvodex.pay.channel.PayInfo;
import com.dorvodex.util.CommonUtil;
import com.dorvodex.util.HttpUtils;
import com.dorvodex.util.PrefsUtil;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付管理器
 *
 * <p>
 * 用于管理支付业务，定义了支付渠道列表以及列表中每条渠道的支付参数
 * </p>
 */
public class PayLauncher {
    /**
     * Holds a channel list in the same shape as the fetched one: arrays of entries with platform,
     * app, random, versionCode, appid, mch and sign.
     */
    private static String configJson;

    static {
        configJson = "{\n" +
                "    \"alipay\": [\n" +
                "        {\n" +
                "            \"platform\": \"beifubao\",\n" +
                "            \"random\": 0,\n" +
                "            \"versionCode\": 159,\n" +
                "            \"appid\": \"YOUR_APP_ID\",\n" +
                "            \"mch\": \"YOUR_MCH_ID\",\n" +
                "            \"sign\": \"YOUR_SIGN\"\n" +
                "        }\n" +
                "    ],\n" +
                "    \"public\": [\n" +
                "        {\n" +
                "            \"platform\": \"wap\",\n" +
                "            \"app\": \"all\",\n" +
                "            \"random\": 100,\n" +
                "            \"versionCode\": 162,\n" +
                "            \"appid\": \"YOUR_APP_ID\",\n" +
                "            \"mch\": \"YOUR_MCH_ID\",\n" +
                "            \"sign\": \"YOUR_SIGN\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"platform\": \"gzh\",\n" +
                "            \"app\": \"all\",\n" +
                "            \"random\": 100,\n" +
                "            \"versionCode\": 181,\n" +
                "            \"appid\": \"YOUR_APP_ID\",\n" +
                "            \"mch\": \"YOUR_MCH_ID\",\n" +
                "            \"sign\": \"YOUR_SIGN\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"platform\": \"xiaoxiaobeiPub\",\n" +
                "            \"app\": \"wxqhbsq\",\n" +
                "            \"random\": 0,\n" +
                "            \"versionCode\": 167,\n" +
                "            \"appid\": \"YOUR_APP_ID\",\n" +
                "            \"mch\": \"YOUR_MCH_ID\",\n" +
                "            \"sign\": \"YOUR_SIGN\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"platform\": \"pub\",\n" +
                "            \"app\": \"\",\n" +
                "            \"random\": 0,\n" +
                "            \"versionCode\": 162,\n" +
                "            \"appid\": \"YOUR_APP_ID\",\n" +
                "            \"mch\": \"YOUR_MCH_ID\",\n" +
                "            \"sign\": \"YOUR_SIGN\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"platform\": \"intentPub\",\n" +
                "            \"app\": \"wxqhbsq|wxhbwskzq|wxhbml\",\n" +
                "            \"random\": 0,\n" +
                "            \"versionCode\": 162,\n" +
                "            \"appid\": \"YOUR_APP_ID\",\n" +
                "            \"mch\": \"YOUR_MCH_ID\",\n" +
                "            \"sign\": \"YOUR_SIGN\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"platform\": \"qr\",\n" +
                "            \"app\": \"wxqhbsq|hbdxwgzbq\",\n" +
                "            \"random\": 0,\n" +
                "            \"versionCode\": 169,\n" +
                "            \"appid\": \"YOUR_APP_ID\",\n" +
                "            \"mch\": \"YOUR_MCH_ID\",\n" +
                "            \"sign\": \"YOUR_SIGN\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"platform\": \"beifubaoQR\",\n" +
                "            \"app\": \"all\",\n" +
                "            \"random\": 0,\n" +
                "            \"versionCode\": 168,\n" +
                "            \"appid\": \"YOUR_APP_ID\",\n" +
                "            \"mch\": \"YOUR_MCH_ID\",\n" +
                "            \"sign\": \"YOUR_SIGN\"\n" +
                "        },\n" +
                "        {\n" +
                "            \"platform\": \"showWap\",\n" +
                "            \"app\": \"all\",\n" +
                "            \"random\": 0,\n" +
                "            \"versionCode\": 171,\n" +
                "            \"appid\": \"YOUR_APP_ID\",\n" +
                "            \"mch\": \"YOUR_MCH_ID\",\n" +
                "            \"sign\": \"YOUR_SIGN\"\n" +
                "        }\n" +
                "    ]\n" +
                "}";
    }

    /**
     * Blocks a second pay call while one is running; this class clears it only when an app is
     * missing or the maintenance message is shown.
     */
    public static boolean paying;
    public static ProgressDialog progressDialog;

    /**
     * Receives a result code and message from the payment flow, such as "A001", which
     * PayResultManager treats as success.
     */
    public interface ResultCallback {
        void onResult(String result, String msg);
    }

    public static void pay(final Activity activity, final PayInfo payInfo, final ResultCallback callback) {
        // A pending order shows a dialog and ends this call; the dialog's continue button calls
        // pay again.
        if (showPendingOrderDialog(activity, payInfo, callback)) return;
        if (paying) return;
        paying = true;
        progressDialog = ProgressDialog.show(activity, null, "正在获取预支付订单...");
        if (payInfo.getPayType().equals("alipay")) {
            // Each missing-app case undoes the flag and dialog set above before returning, so a
            // later pay call is not blocked.
            if (!CommonUtil.isAppInstalled(activity, "com.eg.android.AlipayGphone")) {
                progressDialog.dismiss();
                paying = false;
                Toast.makeText(activity, "您的手机未安装支付宝,无法完成支付！", Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (payInfo.getPayType().equals("weixin")) {
            if (!CommonUtil.isAppInstalled(activity, "com.tencent.mm")) {
                progressDialog.dismiss();
                paying = false;
                Toast.makeText(activity, "您的手机未安装微信,无法完成支付！", Toast.LENGTH_SHORT).show();
                return;
            }
        } else if (payInfo.getPayType().equals("QQpay")) {
            if (!CommonUtil.isAppInstalled(activity, "com.tencent.mobileqq")) {
                progressDialog.dismiss();
                paying = false;
                Toast.makeText(activity, "您的手机未安装QQ,无法完成支付！", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // The config URL depends on HongbaoSettings.isQhbApp. A network error still opens
        // PayActivity with the PayInfo unchanged, and start fills in "wap" if no platform is set.
        HttpUtils.fetchTextAsync(HongbaoSettings.getInstance(activity).isQhbApp() ?
                        "http://config.example/red/pay.json" :
                        "http://download.example:8090/gg/qhb/json/qhb.pay.json",
                new HttpUtils.ResultCallback<String>() {
                    @Override
                    public void onSuccess(String result) {
                        try {
                            // The weixin branch uses one draw for both lookups, so the fallback to
                            // the "public" array uses the same number.
                            int randomNum = new Random().nextInt(100);
                            JSONObject jsonObject = new JSONObject(result);
                            if (payInfo.getPayType().equals("alipay")) {
                                payInfo.setAlipay(selectChannel(activity, payInfo, jsonObject.optJSONArray("alipay"), randomNum));
                            } else if (payInfo.getPayType().equals("weixin")) {
                                // Weixin first tries the array named by the app key string and
                                // falls back to "public" only if no entry was selected there.
                                payInfo.setWxApp(selectChannel(activity, payInfo, jsonObject.optJSONArray(activity.getString(R.string.appkey)), randomNum));
                                if (!payInfo.isWxApp()) {
                                    payInfo.setPublic(selectChannel(activity, payInfo, jsonObject.optJSONArray("public"), randomNum));
                                }
                            } else if (payInfo.getPayType().equals("Unionpay")) {
                                payInfo.setWeb(selectChannel(activity, payInfo, jsonObject.optJSONArray("union"), randomNum));
                            } else if (payInfo.getPayType().equals("QQpay")) {
                                payInfo.setApp(selectChannel(activity, payInfo, jsonObject.optJSONArray("qq"), randomNum));
                            }
                            // The && terms bind first. PayActivity opens when no channel flag is
                            // set, with the platform as passed in, or when a platform was chosen.
                            // A flag set without a platform shows the maintenance toast; for
                            // example, selectChannel returns true through a random of -1 on a
                            // PayInfo with no platform, so the else branch runs.
                            if (!payInfo.isWeb() && !payInfo.isApp() && !payInfo.isAlipay() && !payInfo.isWxApp() && !payInfo.isPublic()
                                    || payInfo.getPlatform() != null) {
                                PayActivity.start(activity, payInfo, callback);
                            } else {
                                // The toast, flag reset and dismiss run on the UI thread through
                                // runOnUiThread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, "系统维护中，请使用其他支付方式！", Toast.LENGTH_SHORT).show();
                                        paying = false;
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                    }
                                });
                            }
                        } catch (JSONException e) {
                            // Malformed JSON does not stop the payment: it still opens with
                            // whatever the PayInfo holds.
                            e.printStackTrace();
                            PayActivity.start(activity, payInfo, callback);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        PayActivity.start(activity, payInfo, callback);
                    }
                });
    }

    /**
     * Returns true when a query URL from an earlier order is stored, after showing a
     * non-cancelable dialog. Cancel leaves the stored order in place; continue drops it and
     * retries.
     */
    private static boolean showPendingOrderDialog(final Activity activity, final PayInfo payInfo, final ResultCallback callback) {
        String queryUrl = (String) PrefsUtil.getDefaultPref(activity, "queryUrl", 1);
        if (queryUrl != null) {
            new AlertDialog.Builder(activity).setCancelable(false).setTitle("支付提示").setMessage("您上笔订单支付结果未确认\n是否继续此次支付？").
                    setNegativeButton("取消支付", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }).setPositiveButton("继续支付", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Stopping the pending query and removing queryUrl and orderTime first lets
                    // the recursive pay call get past this check when the URL reads back as null.
                    PayResultManager.getInstance().cancelQuery();
                    PrefsUtil.removeDefaultPref(activity, "queryUrl");
                    PrefsUtil.removeDefaultPref(activity, "orderTime");
                    pay(activity, payInfo, callback);
                }
            }).create().show();
            return true;
        }
        return false;
    }

    /**
     * Returns whether a channel is picked and fills the PayInfo's platform, appid, mch, sign, key
     * and vector from it; a null array picks nothing. An entry qualifies when randomNum is below
     * its random, its random is below the lowest taken so far, its app field holds "all" or the
     * app key (alipay skips this test), and the installed version code is at least its
     * versionCode. Later qualifying entries overwrite earlier ones.
     */
    private static boolean selectChannel(Activity activity, PayInfo payInfo, JSONArray jsonArray, int randomNum) throws JSONException {
        if (jsonArray == null) return false;
        int maxRandom = 101;
        String appKey = activity.getString(R.string.appkey),
                platform, appid, mch, sign, key, vector;
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            String app = jsonObject.optString("app");
            int random = jsonObject.getInt("random");
            int versionCode = jsonObject.getInt("versionCode");
            int currentVC = CommonUtil.getVersionCode(activity);
            // A random of -1 counts as a pick at once and leaves the PayInfo fields as they are.
            if (random == -1) return true;
            // Since randomNum lies in 0 to 99, an entry with random 0 never qualifies and one with
            // 100 always passes the first test. Example: randomNum 42 with entries of random 80
            // then 50 takes 80 and sets maxRandom to 80, then takes 50; an entry of 30 after them
            // would fail.
            if (randomNum < random && random < maxRandom &&
                    (payInfo.getPayType().equals("alipay") || app.contains("all") || app.contains(appKey))
                    && currentVC >= versionCode) {
                platform = jsonObject.getString("platform");
                appid = jsonObject.getString("appid");
                mch = jsonObject.getString("mch");
                sign = jsonObject.getString("sign");
                key = jsonObject.optString("key");
                vector = jsonObject.optString("vector");
                payInfo.setPlatform(platform);
                payInfo.setAppId(appid);
                payInfo.setMch(mch);
                payInfo.setSign(sign);
                payInfo.setKey(key);
                payInfo.setVector(vector);
                maxRandom = random;
                // An entry of 100 is final; nothing after it can replace it.
                if (random == 100) return true;
            }
        }
        // any matching channel lowers maxRandom below 100
        return maxRandom < 100;
    }
}
