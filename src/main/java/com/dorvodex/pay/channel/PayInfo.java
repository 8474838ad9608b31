/*
 * Mutable holder for one payment's parameters, filled by setters and read by the channels; most
 * setters return this so calls can be chained. PayChannel.create reads platform and may set isQr
 * and mode before building a channel. The channels take their merchant credentials, amount, order
 * number and query target from here.
 */
package com.dorvodex.pay.channel;

/**
 * 支付数据，根据数据判断具体加载哪个支付通道
 */
public class PayInfo {
    /**
     * Sent as order_no, p2_order or ordernumber, depending on the channel, and used in the QR
     * query URL of BeifubaoChannel.
     */
    private String orderNo;     // 订单号
    /** 支付平台名称，决定使用哪个支付通道 */
    private String platform;
    private String mode;
    private boolean isQr;       // 扫码支付
    private boolean isPublic;   // 公众号支付
    /**
     * The channels' queryResult methods read this value instead of calling getQueryUrl; for non-QR
     * Beifubao orders it holds a form body, not a URL.
     */
    private String queryUrl;    // 查询订单结果的URL
    private boolean isAlipay;     // 支付是否为支付宝支付
    /** 商户号 */
    private String mch;
    /**
     * key and vector are passed to PayUtil.setPayParam by JunfutongChannel.
     */
    private String key;
    private String vector;
    /**
     * Every channel passes this as the secret argument of ParamBuilder.sign or buildSign; it is
     * not a computed signature.
     */
    private String sign;
    private String app;
    private boolean isWeb;
    /**
     * Sent as paytype in Beifubao's QR query URL.
     */
    private String payType;
    private String vipType;
    /**
     * Sent as the order body (Beifubao) or product name (Junfutong).
     */
    private String name;
    private String appId;
    /**
     * BeifubaoChannel multiplies this by 100 to get cents. The other channels send the float's
     * string form, so 1.0f becomes "1.0".
     */
    private float price;
    /**
     * Selects the type value in Beifubao: 0 rather than 1 when ordering, and 1 rather than 2 when
     * querying.
     */
    private boolean isWxApp;
    private boolean isApp;

    public PayInfo setName(String name) {
        this.name = name;
        return this;
    }

    public void setWeb(boolean web) {
        isWeb = web;
    }

    public PayInfo setPrice(float price) {
        this.price = price;
        return this;
    }

    public void setApp(boolean app) {
        isApp = app;
    }

    public PayInfo setPayType(String payType) {
        this.payType = payType;
        return this;
    }

    public PayInfo setWxApp(boolean wxApp) {
        isWxApp = wxApp;
        return this;
    }

    public void setVipType(String vipType) {
        this.vipType = vipType;
    }

    public PayInfo setPlatform(String platform) {
        this.platform = platform;
        return this;
    }

    public PayInfo setAlipay(boolean alipay) {
        isAlipay = alipay;
        return this;
    }

    public PayInfo setPublic(boolean aPublic) {
        isPublic = aPublic;
        return this;
    }

    public PayInfo setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    /**
     * Set to true by PayChannel.create for the beifubaoQR platform before the channel is
     * constructed.
     */
    public void setQr(boolean isQr) {
        this.isQr = isQr;
    }

    public PayInfo setMch(String mch) {
        this.mch = mch;
        return this;
    }

    public PayInfo setKey(String key) {
        this.key = key;
        return this;
    }

    public PayInfo setVector(String vector) {
        this.vector = vector;
        return this;
    }

    public PayInfo setSign(String sign) {
        this.sign = sign;
        return this;
    }

    /**
     * @param orderNo the orderNo to set
     */
    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    /**
     * Set by PayChannel.create to pub, url, qr or gzh before a WebPayChannel is built.
     */
    public void setMode(String mode) {
        this.mode = mode;
    }

    public void setQueryUrl(String queryUrl) {
        this.queryUrl = queryUrl;
    }

    public String getName() {
        return name;
    }

    public boolean isWeb() {
        return isWeb;
    }

    public float getPrice() {
        return price;
    }

    public String getPayType() {
        return payType;
    }

    public boolean isApp() {
        return isApp;
    }

    public boolean isAlipay() {
        return isAlipay;
    }

    public String getVipType() {
        return vipType;
    }

    public boolean isWxApp() {
        return isWxApp;
    }

    public String getPlatform() {
        return platform;
    }

    public boolean isPublic() {
        return isPublic;
    }

    public String getAppId() {
        return appId;
    }

    public boolean isQr() {
        return isQr;
    }

    public String getMch() {
        return mch;
    }

    public String getKey() {
        return key;
    }

    public String getVector() {
        return vector;
    }

    public String getSign() {
        return sign;
    }

    public String getMode() {
        return mode;
    }

    /**
     * @return the orderNo
     */
    public String getOrderNo() {
        return orderNo;
    }

    /**
     * @return the queryUrl
     */
    public String getQueryUrl() {
        return queryUrl;
    }

    @Override
    public String toString() {
        return "PayInfo{" +
                "name='" + name + '\'' +
                ", price=" + price +
                ", payType='" + payType + '\'' +
                ", vipType='" + vipType + '\'' +
                ", isAlipay=" + isAlipay +
                ", isWxApp=" + isWxApp +
                ", isPublic=" + isPublic +
                ", isQR=" + isQr +
                ", platform='" + platform + '\'' +
                ", app='" + app + '\'' +
                ", appid='" + appId + '\'' +
                ", mch='" + mch + '\'' +
                ", sign='" + sign + '\'' +
                ", key='" + key + '\'' +
                ", vector='" + vector + '\'' +
                ", mode='" + mode + '\'' +
                ", orderNo='" + orderNo + '\'' +
                ", queryUrl='" + queryUrl + '\'' +
                '}';
    }

    public PayInfo() {}
}
