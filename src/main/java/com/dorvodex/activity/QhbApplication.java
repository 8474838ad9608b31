/*
 * Sets up process-wide state when the app starts. It marks initialized and fetches the remote
 * config, then picks one of two analytics setups according to isQhbApp. It also initialises
 * PayResultManager, starts a once-a-second ticker on the main looper that updates the public
 * static countdown and poolMoney fields, and registers a member account for this device's openid.
 */
package com.dorvodex.activity;

import android.os.Handler;
import android.os.Message;
import android.support.multidex.MultiDexApplication;

import com.analytics.tracker.Analytics;
import com.lzy.okgo.utils.OkLogger;
import com.dorvodex.R;
import com.dorvodex.model.HongbaoSettings;
import com.dorvodex.group.model.UserInfo;
import com.dorvodex.pay.PayResultManager;
import com.dorvodex.util.HttpUtils;
import com.dorvodex.util.ParamSigner;
import com.dorvodex.util.CommonUtil;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class QhbApplication extends MultiDexApplication {

    public static boolean analyticsStarted;
    public static boolean initialized;
    public static double poolMoney;
    public static int countdown;
    public static int lastCountdown;
    public static String bestLuckText;

    // Ticks once a second; when the countdown runs out it restarts at 180
    private Handler countdownHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message message) {
            switch (message.what) {
                case 1:
                    // Each tick takes a random amount from 0 up to 10 off poolMoney, clamped at 0,
                    // so the pool can empty before the countdown does.
                    if (countdown > 0) {
                        countdown--;
                        if (poolMoney > 0) {
                            poolMoney -= (Math.random() * 10);
                            if (poolMoney < 0) {
                                poolMoney = 0;
                            }
                        }
                        countdownHandler.sendEmptyMessageDelayed(1, 1000);
                    } else {
                        countdown = 180;
                        // The pool is refilled to a fixed 1000, not to the startup formula.
                        poolMoney = 1000;
                        countdownHandler.sendEmptyMessageDelayed(1, 1000);
                    }
                    break;
            }
            return true;
        }
    });

    private Random random = new Random();

    /**
     * Registers the device openid under a fixed nickname and sign-in type. ParamSigner signs the
     * parameters, and its output is added as the sign query parameter.
     */
    private void registerMember() {
        String openId = CommonUtil.getOpenId(this);
        final ParamSigner paramSigner = new ParamSigner();
        paramSigner.addParam("face", "").addParam("nickname", "hb").addParam("openid", openId).addParam("logintype", "autohb");
        String url = "http://member.service.example/cgi/api.ashx/member/register?" + paramSigner.buildUrl("sign", paramSigner.sign());
        HttpUtils.fetchTextAsync(url, new HttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    JSONObject jsonObject = new JSONObject(result);
                    // The logged-in flag is true only for code 1, but content is parsed whatever
                    // the code is.
                    UserInfo.getInstance().setLoggedIn(jsonObject.getInt("code") == 1);
                    UserInfo.getInstance().fromJson(jsonObject.getJSONObject("content"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A reply that cannot be parsed and a failed request both fall back to uid
                    // 100.
                    UserInfo.getInstance().setUid(100);
                }
            }

            @Override
            public void onError(Exception e) {
                UserInfo.getInstance().setUid(100);
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initialized = true;
        HongbaoSettings.getInstance(this).fetchRemoteConfig();
        if (HongbaoSettings.getInstance(this).isQhbApp()) {
            Analytics.init(this, "qhb", getString(R.string.appkey), CommonUtil.getMetaData(this, "QHB_CHANNEL"), "stats-one.example");
        } else {
            Analytics.init(this, "wxqhb", getString(R.string.appkey), CommonUtil.getMetaData(this, "QHB_CHANNEL"), "stats-two.example");
        }
        PayResultManager.getInstance().init(this);
        OkLogger.debug(false);
        // countdown starts between 5 and 299 seconds, and the pool scales with it, e.g. 100 gives
        // 273 + 215 = 488.
        countdown = 5 + random.nextInt(295);
        poolMoney = 273 + countdown * 2.15;
        // The first tick comes one second after startup; each tick then schedules the next, so the
        // ticker runs for the life of the process.
        countdownHandler.sendEmptyMessageDelayed(1, 1000);
        registerMember();
    }
}
