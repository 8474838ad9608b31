/*
 * Keeps the app's settings in the default SharedPreferences through PrefsUtil, in one instance
 * tied to the application context. fetchRemoteConfig copies the downloaded config into the
 * preferences and updates the names and prices of cached features. The VIP section combines bought
 * flags (feature_<key>_enabled) and on/off flags (feature_<key>_open) into the VipInfo list that
 * getFeatures returns. Several preference keys differ from the names of the methods that use them.
 * Other code that reads the same preferences must use the key, not the method name.
 */
package com.dorvodex.model;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;

import com.dorvodex.R;
import com.dorvodex.util.HttpUtils;
import com.dorvodex.util.PrefsUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's settings, kept in the default SharedPreferences: the switches of the settings screen, the values the
 * update check and the remote config serve, the red-packet statistics and the VIP features (which are bought and
 * which are switched on).
 */
public class HongbaoSettings {
    /**
     * The reply must be a JSON object with a features array. Fields stored before that array is
     * read stay stored even when the array is missing.
     */
    private static final String CONFIG_URL = "http://config.example/red/config.json";
    // where UpdateManager looks for the apk before update.json has served its "shareUrl"
    private static final String DEFAULT_SHARE_URL = "http://download.example/gg/qhb/apk/";
    /**
     * Must match the service's class name, because isServiceEnabled looks for this component in
     * the system list of enabled accessibility services.
     */
    private static final String SERVICE_CLASS = "com.dorvodex.service.QhbAccessibilityService";

    /**
     * Replaced by getInstance when a different application context comes in. Replacing it also
     * drops the cached features, thank words and keywords.
     */
    private static HongbaoSettings instance;

    private Context context;
    /**
     * Built lazily by getFeatures. Once built, fetchRemoteConfig, applyToFeatures and
     * refreshFeatures change these objects in place, so callers that hold the list see the
     * changes.
     */
    private List<VipInfo> features;
    /**
     * Both lists are cached after the first read. Callers edit them in place and then call
     * saveThankWords or saveKeywords to write them back.
     */
    private List<String> thankWords;
    private List<String> keywords;
    // false: getFeatures() re-reads each feature's state from the preferences (SettingActivity calls setLoaded)
    private boolean loaded;

    private HongbaoSettings(Context context) {
        this.context = context;
    }

    /**
     * Compares the stored application context by reference, so callers from any activity of the
     * same app get the same instance.
     */
    public static HongbaoSettings getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.context != appContext) {
            instance = new HongbaoSettings(appContext);
        }
        return instance;
    }

    // region remote config

    public void fetchRemoteConfig() {
        HttpUtils.fetchTextAsync(CONFIG_URL, new HttpUtils.ResultCallback<String>() {
            @Override
            public void onSuccess(String result) {
                try {
                    // A reply that is not JSON is only printed, and nothing is stored.
                    JSONObject obj = new JSONObject(result);
                    putString("wechatId", obj.optString("wechatId"));
                    putString("wxAppId", obj.optString("wxAppId"));
                    putString("customTitle", obj.optString("customTitle"));
                    putString("customContent", obj.optString("customContent"));
                    putBoolean("recommendVisible", obj.optBoolean("recommendVisible"));
                    putBoolean("contactVisible", obj.optBoolean("contactVisible"));
                    // getJSONArray throws when features is missing. The six values above are then
                    // already saved, but the stored features list is not changed.
                    JSONArray list = obj.getJSONArray("features");
                    putString("features", list.toString());
                    // Only a list that is already built is patched. If it was never built, the
                    // next getFeatures builds it from the string stored just above.
                    if (features != null) {
                        // the rows already built keep their objects: only names and prices change
                        for (int i = 0; i < list.length(); i++) {
                            // Served items are matched to cached objects by key, so the cached
                            // list keeps its old order and length.
                            JSONObject item = list.getJSONObject(i);
                            VipInfo info = findFeatureByKey(item.getString("key"));
                            info.setName(item.getString("name"));
                            info.setCurrPrice((float) item.getDouble("price"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Exception e) {
                e.printStackTrace();
            }
        });
    }

    public String getWechatId() {
        return getString("wechatId");
    }

    public String getWxAppId() {
        return getString("wxAppId");
    }

    // the page of the "红包夺宝" button; empty: the button opens the red-packet records
    public String getTreasureUrl() {
        // Stored under customTitle by fetchRemoteConfig. optString turns a missing field into an
        // empty string rather than null, which leads to the records screen described above.
        return getString("customTitle");
    }

    // the page of the "抓娃娃" floater; empty: hidden
    public String getClawUrl() {
        // Stored under customContent.
        return getString("customContent");
    }

    public boolean isRecommendVisible() {
        return getBoolean("recommendVisible");
    }

    public boolean isContactVisible() {
        return getBoolean("contactVisible");
    }

    // endregion

    // region app and service state

    public boolean isQhbApp() {
        // Compares the build's appkey string resource with qhb, so the result can differ between
        // builds of the same code.
        return context.getString(R.string.appkey).equals("qhb");
    }

    public boolean isServiceEnabled() {
        String services = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // flattenToString gives package/class, and contains looks for it in the colon-separated
        // setting. A null setting, which means no service is on, gives false.
        String service = new ComponentName(context.getPackageName(), SERVICE_CLASS).flattenToString();
        return services != null && services.contains(service);
    }

    // written by QhbReceiver
    public boolean isOpenQhb() {
        return getBoolean("isOpenQhb");
    }

    // the installed WeChat's versionCode
    public int getWxVersionCode() {
        return getInt("wxVersionCode");
    }

    public void setWxVersionCode(int versionCode) {
        putInt("wxVersionCode", versionCode);
    }

    // endregion

    // region values served by update.json

    public String getShareUrl() {
        String shareUrl = getString("shareUrl");
        // Only an absent key falls back to the default; an empty string that the update check
        // stored is returned unchanged.
        return shareUrl == null ? DEFAULT_SHARE_URL : shareUrl;
    }

    public void setShareUrl(String shareUrl) {
        putString("shareUrl", shareUrl);
    }

    public String getDownloadUrl() {
        return getString("downloadUrl");
    }

    public void setDownloadUrl(String downloadUrl) {
        putString("downloadUrl", downloadUrl);
    }

    public String getShareMessage() {
        return getString("shareMessage");
    }

    public void setShareMessage(String shareMessage) {
        putString("shareMessage", shareMessage);
    }

    public String getLotteryUrl() {
        // The lottery url, the splash icon and the splash url are kept under the keys payHint,
        // hintCode and payCode.
        return getString("payHint");
    }

    public void setLotteryUrl(String lotteryUrl) {
        putString("payHint", lotteryUrl);
    }

    public String getGroupId() {
        return getString("groupId");
    }

    public void setGroupId(String groupId) {
        putString("groupId", groupId);
    }

    public String getPhone() {
        return getString("phone");
    }

    public void setPhone(String phone) {
        putString("phone", phone);
    }

    public String getExtraCommand() {
        return getString("extraCommand");
    }

    public void setExtraCommand(String extraCommand) {
        putString("extraCommand", extraCommand);
    }

    public void setTargetActivity(String targetActivity) {
        putString("targetActivity", targetActivity);
    }

    public void setSplashIcon(String splashIcon) {
        putString("hintCode", splashIcon);
    }

    public void setSplashUrl(String splashUrl) {
        putString("payCode", splashUrl);
    }

    public void setSilentMode(boolean silentMode) {
        putBoolean("silentMode", silentMode);
    }

    // the tip button
    public boolean isRewardVisible() {
        // Kept under delayEnabled. The four pay-method flags below likewise use hideMode,
        // autoPlay, autoGrab and speedEnabled, and each reads false until it is set.
        return getBoolean("delayEnabled");
    }

    public void setRewardVisible(boolean visible) {
        putBoolean("delayEnabled", visible);
    }

    public boolean isUnionPayShown() {
        return getBoolean("hideMode");
    }

    public void setUnionPayShown(boolean shown) {
        putBoolean("hideMode", shown);
    }

    public boolean isQqPayShown() {
        return getBoolean("autoPlay");
    }

    public void setQqPayShown(boolean shown) {
        putBoolean("autoPlay", shown);
    }

    public boolean isAlipayShown() {
        return getBoolean("autoGrab");
    }

    public void setAlipayShown(boolean shown) {
        putBoolean("autoGrab", shown);
    }

    public boolean isWxPayShown() {
        return getBoolean("speedEnabled");
    }

    public void setWxPayShown(boolean shown) {
        putBoolean("speedEnabled", shown);
    }

    // the thunder, cow and tail rows
    public boolean isGameRowsShown() {
        // Kept under autoReceive.
        return getBoolean("autoReceive");
    }

    public void setGameRowsShown(boolean shown) {
        putBoolean("autoReceive", shown);
    }

    // the pay discounts, in tenths
    public float getUnionPayDiscount() {
        // Kept under speedMin, speedMax, delayMin and delayMax for UnionPay, QQ, Alipay and
        // WeChat. A stored 8 means eight tenths, which is 80% of the price. An unset value reads
        // as 0f.
        return getFloat("speedMin");
    }

    public void setUnionPayDiscount(float discount) {
        putFloat("speedMin", discount);
    }

    public float getQqPayDiscount() {
        return getFloat("speedMax");
    }

    public void setQqPayDiscount(float discount) {
        putFloat("speedMax", discount);
    }

    public float getAlipayDiscount() {
        return getFloat("delayMin");
    }

    public void setAlipayDiscount(float discount) {
        putFloat("delayMin", discount);
    }

    public float getWxPayDiscount() {
        return getFloat("delayMax");
    }

    public void setWxPayDiscount(float discount) {
        putFloat("delayMax", discount);
    }

    // set by UpdateManager: true while an update is offered
    public void setUpdateOffered(boolean offered) {
        // Kept under keywordEnabled.
        putBoolean("keywordEnabled", offered);
    }

    // set by UpdateManager: true once the update check is over without an update
    public void setUpdateChecked(boolean checked) {
        // Kept under thankEnabled.
        putBoolean("thankEnabled", checked);
    }

    // endregion

    // region switches of the settings screen

    public boolean isBackChat() {
        // Every switch in this region reads false until it is set.
        return getBoolean("backChat");
    }

    public void setBackChat(boolean backChat) {
        putBoolean("backChat", backChat);
    }

    public boolean isSoundHint() {
        return getBoolean("soundHint");
    }

    public void setSoundHint(boolean soundHint) {
        putBoolean("soundHint", soundHint);
    }

    public boolean isOnlyHint() {
        return getBoolean("onlyHint");
    }

    public void setOnlyHint(boolean onlyHint) {
        putBoolean("onlyHint", onlyHint);
    }

    public boolean isQiangOwn() {
        return getBoolean("qiangOwn");
    }

    public void setQiangOwn(boolean qiangOwn) {
        putBoolean("qiangOwn", qiangOwn);
    }

    public boolean isAtSender() {
        return getBoolean("atSender");
    }

    public void setAtSender(boolean atSender) {
        putBoolean("atSender", atSender);
    }

    public boolean isReplyMoney() {
        return getBoolean("replyMoney");
    }

    public void setReplyMoney(boolean replyMoney) {
        putBoolean("replyMoney", replyMoney);
    }

    public boolean isCustomThank() {
        return getBoolean("customThank");
    }

    public void setCustomThank(boolean customThank) {
        putBoolean("customThank", customThank);
    }

    public boolean isCustomKeyword() {
        return getBoolean("customKeyword");
    }

    public void setCustomKeyword(boolean customKeyword) {
        putBoolean("customKeyword", customKeyword);
    }

    public boolean isQuickReceive() {
        return getBoolean("quickReceive");
    }

    public void setQuickReceive(boolean quickReceive) {
        putBoolean("quickReceive", quickReceive);
    }

    public int getThunderIndex() {
        // The three indexes read 0 until they are set.
        return getInt("thunderIndex");
    }

    public void setThunderIndex(int thunderIndex) {
        putInt("thunderIndex", thunderIndex);
    }

    public int getTailIndex() {
        return getInt("tailIndex");
    }

    public void setTailIndex(int tailIndex) {
        putInt("tailIndex", tailIndex);
    }

    public int getCowIndex() {
        return getInt("cowIndex");
    }

    public void setCowIndex(int cowIndex) {
        putInt("cowIndex", cowIndex);
    }

    /**
     * Returns the cached list itself. Edits stay in memory until saveThankWords writes the whole
     * list back as a JSON array.
     */
    public List<String> getThankWords() {
        if (thankWords == null) thankWords = readList("thankWords");
        return thankWords;
    }

    public void saveThankWords() {
        // Goes through getThankWords so the list is loaded first. Saving before any read therefore
        // writes back the stored words, not an empty array.
        putString("thankWords", new JSONArray(getThankWords()).toString());
    }

    public List<String> getKeywords() {
        if (keywords == null) keywords = readList("keywords");
        return keywords;
    }

    public void saveKeywords() {
        // Same as saveThankWords: it loads the list first if it has not been read yet.
        putString("keywords", new JSONArray(getKeywords()).toString());
    }

    // endregion

    // region red-packet records

    public int getHbCount() {
        // hbCount and hbMoney read 0 until they are written.
        return getInt("hbCount");
    }

    // in fen
    public int getHbMoney() {
        return getInt("hbMoney");
    }

    // each record: {"sender": String, "time": millis, "money": fen}
    public List<JSONObject> getHbRecords() {
        // Returns a new list on each call. A missing key gives an empty list. If the string cannot
        // be parsed at all, the list is empty; if a later entry fails, the records read before it
        // are kept.
        List<JSONObject> records = new ArrayList<JSONObject>();
        String json = getString("hbRecords");
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    records.add(array.getJSONObject(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return records;
    }

    // endregion

    // region VIP features

    public void setLoaded(boolean loaded) {
        // While this is true, getFeatures returns the objects as last refreshed without reading
        // the preferences again.
        this.loaded = loaded;
    }

    public List<VipInfo> getFeatures() {
        // Order matters: the list is built first, then refreshed from the preferences unless
        // loaded is set.
        if (features == null) features = loadFeatures();
        if (!loaded) refreshFeatures();
        return features;
    }

    public VipInfo findFeatureByKey(String key) {
        // Goes through getFeatures, so a lookup may build and refresh the list. An unknown key
        // gives null.
        for (VipInfo info : getFeatures()) {
            if (info.getKey().equals(key)) return info;
        }
        return null;
    }

    /**
     * Records a purchase (or takes it back): the feature is bought and switched on. SVIP, the year and the
     * half-year VIP switch on every feature too.
     */
    public void applyToFeatures(String key, boolean enabled) {
        // Buying sets both flags, so a new purchase is also switched on; taking it back clears
        // both.
        putBoolean("feature_" + key + "_enabled", enabled);
        putBoolean("feature_" + key + "_open", enabled);
        // Example: applyToFeatures("year", true) sets feature_year_enabled and turns every
        // feature's _open flag on, but leaves the other _enabled flags alone. The other features
        // then become usable through hasAnyVip. Taking a package back does not turn the other open
        // flags off.
        if (enabled && isMembership(key)) {
            for (VipInfo info : getFeatures()) {
                putBoolean("feature_" + info.getKey() + "_open", true);
            }
        }
        // Only a list that is already built is refreshed. When no list is built, the next
        // getFeatures call builds it and reads the flags anyway.
        if (features != null) refreshFeatures();
    }

    public void setFeatureOpen(VipInfo item, boolean open) {
        // Sets the object and the preference together, so the cached list matches what a later
        // refresh would read.
        item.setOpen(open);
        putBoolean("feature_" + item.getKey() + "_open", open);
    }

    /**
     * Whether the feature may be used: bought itself, or (for the features that are not VIP packages) while SVIP,
     * the year or the half-year VIP is active.
     */
    public boolean isFeatureEnabledByKey(String key) {
        if (isBought(key)) return true;
        // The packages and mystery are only usable when bought themselves. Example: with only year
        // bought, isFeatureEnabledByKey("ad") is true through hasAnyVip, while
        // isFeatureEnabledByKey("half") is false.
        switch (key) {
            case "svip":
            case "mystery":
            case "year":
            case "half":
                return false;
        }
        return hasAnyVip();
    }

    public boolean hasAnyVip() {
        // The half-year package has no active check of its own and is read straight from its
        // bought flag.
        return isSvipActive() || isYearActive() || isBought("half");
    }

    public boolean isSvipActive() {
        return isBought("svip");
    }

    public boolean isYearActive() {
        return isBought("year");
    }

    // no banner ad while the "ad" feature (关闭广告) is on
    public boolean isAdFree() {
        // The && skips the lookup when ad is not usable. When it is usable, the feature list must
        // contain an ad entry for findFeatureByKey to find.
        return isFeatureEnabledByKey("ad") && findFeatureByKey("ad").isOpen();
    }

    private boolean isMembership(String key) {
        return key.equals("svip") || key.equals("year") || key.equals("half");
    }

    private boolean isBought(String key) {
        return getBoolean("feature_" + key + "_enabled");
    }

    private void refreshFeatures() {
        // For each cached object, enabled comes from isFeatureEnabledByKey (bought, or covered by
        // a package) and open comes from the stored flag.
        for (VipInfo info : features) {
            info.setEnabled(isFeatureEnabledByKey(info.getKey()));
            info.setOpen(getBoolean("feature_" + info.getKey() + "_open"));
        }
    }

    // the list the config served last, else the one that ships with the app
    private List<VipInfo> loadFeatures() {
        // A list stored from the config takes precedence; the raw resource is read only when the
        // key is absent.
        String json = getString("features");
        try {
            // Read and parse failures become a RuntimeException, so a broken features list stops
            // the caller instead of giving an empty list.
            if (json == null) json = HttpUtils.readStream(context.getResources().openRawResource(R.raw.features), "UTF-8");
            JSONArray array = new JSONArray(json);
            List<VipInfo> list = new ArrayList<VipInfo>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                VipInfo info = new VipInfo();
                info.setKey(obj.getString("key"));
                info.setName(obj.getString("name"));
                info.setCurrPrice((float) obj.getDouble("price"));
                list.add(info);
            }
            return list;
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    // endregion

    private List<String> readList(String key) {
        // Same handling as getHbRecords: an absent key gives an empty list, and bad JSON keeps the
        // entries read before the error.
        List<String> list = new ArrayList<String>();
        String json = getString(key);
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                for (int i = 0; i < array.length(); i++) {
                    list.add(array.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return list;
    }

    private String getString(String key) {
        // Each type code passed to PrefsUtil must stay paired with its cast: this file uses 1 with
        // String, 2 with Boolean, 0 with Integer and 4 with Float, for both get and put.
        return (String) PrefsUtil.getDefaultPref(context, key, 1);
    }

    private void putString(String key, String value) {
        PrefsUtil.putDefaultPref(context, key, value, 1);
    }

    private boolean getBoolean(String key) {
        return (Boolean) PrefsUtil.getDefaultPref(context, key, 2);
    }

    private void putBoolean(String key, boolean value) {
        PrefsUtil.putDefaultPref(context, key, value, 2);
    }

    private int getInt(String key) {
        return (Integer) PrefsUtil.getDefaultPref(context, key, 0);
    }

    private void putInt(String key, int value) {
        PrefsUtil.putDefaultPref(context, key, value, 0);
    }

    private float getFloat(String key) {
        return (Float) PrefsUtil.getDefaultPref(context, key, 4);
    }

    private void putFloat(String key, float value) {
        PrefsUtil.putDefaultPref(context, key, value, 4);
    }
}
