/*
 * A single shared holder for the signed-in user's profile, balance, payout accounts, withdrawal
 * count and room id. It is created on the first getInstance call and then reused, so every caller
 * sees the same fields. fromJson overwrites the fields from a server object, and other classes
 * such as MsgItem read uid through getInstance. Balance changes go through addBalance, which keeps
 * two decimals.
 */
package com.dorvodex.group.model;

import com.dorvodex.util.CommonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {
    private int uid;
    private String avatar;
    private String nickname;

    private String loginType; //登录类型
    private String openId;    //openId
    private float balance;    //账户金额

    private boolean loggedIn;

    private String wxQrcode;
    private String alipayLogin;

    private String alipayName;

    private int withdrawCount;
    private String roomId; //房间号

    private long updateTime;

    /**
     * The one shared instance. It is assigned only inside getInstance and never cleared.
     */
    private static UserInfo instance;

    private UserInfo() {
    }

    public static UserInfo getInstance() {
        if (instance == null) {
            instance = new UserInfo();
        }

        return instance;
    }

    //余额累加，四舍五入保留两位小数
    public void addBalance(float cash) {
        // Rounds half up to cents for non-negative totals. For example, 10.00 + 0.125 gives 1012.5
        // + 0.5 = 1013 after the cast, which is 10.13. For negative totals the int cast truncates
        // toward zero instead.
        float total = balance + cash;
        total = (int) (total * 100 + 0.5f);
        balance = total / 100f;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }

    public void setWxQrcode(String wxQrcode) {
        this.wxQrcode = wxQrcode;
    }

    /**
     * Every key is required, and a missing one throws JSONException. Empty avatar, nickname,
     * WeChat QR code, Alipay login and Alipay name become "". Only non-empty nickname and Alipay
     * name values are URL-decoded.
     */
    public void fromJson(JSONObject json) throws JSONException {
        this.uid = json.getInt("uid");
        this.avatar = json.getString("face");
        if (CommonUtil.isEmpty((Object) this.avatar)) {
            this.avatar = "";
        }
        this.nickname = json.getString("nickname");
        if (CommonUtil.isEmpty((Object) this.nickname)) {
            this.nickname = "";
        }else {
            this.nickname = CommonUtil.urlDecode(this.nickname);
        }
        this.loginType = json.getString("logintype");
        this.openId = json.getString("openid");
        // The balance is replaced with the server value, not added to it as addBalance does.
        this.balance = (float) json.getDouble("balance");
        this.wxQrcode = json.getString("wx_qrcode");
        if (CommonUtil.isEmpty((Object) this.wxQrcode)) {
            this.wxQrcode = "";
        }
        this.alipayLogin = json.getString("alipay_login");
        if (CommonUtil.isEmpty((Object) this.alipayLogin)) {
            this.alipayLogin = "";
        }
        this.alipayName = json.getString("alipay_name");
        if (CommonUtil.isEmpty((Object) this.alipayName)) {
            this.alipayName = "";
        }else {
            this.alipayName = CommonUtil.urlDecode(this.alipayName);
        }
        this.withdrawCount = json.getInt("TiXianCount");
        // Unlike the string fields above, roomId gets no fallback when empty.
        this.roomId = json.getString("room_id");

    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public int getUid() {
        return uid;
    }

    public void setWithdrawCount(int withdrawCount) {
        this.withdrawCount = withdrawCount;
    }

    public void setAlipayLogin(String login) {
        this.alipayLogin = login;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAlipayName(String name) {
        this.alipayName = name;
    }

    public String getNickname() {
        return nickname;
    }

    public float getBalance() {
        return balance;
    }

    public String getWxQrcode() {
        return wxQrcode;
    }

    public String getAlipayLogin() {
        return alipayLogin;
    }

    public String getAlipayName() {
        return alipayName;
    }

    public int getWithdrawCount() {
        return withdrawCount;
    }

    public String getRoomId() {
        return roomId;
    }

    public long getUpdateTime() {
        return updateTime;
    }
}
