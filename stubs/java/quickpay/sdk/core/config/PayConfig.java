// Stand-in for the Beifubao (备付宝) quick-pay SDK's quickpay.sdk.core.config.PayConfig (not served here).
package quickpay.sdk.core.config;

public class PayConfig {
    private static final PayConfig INSTANCE = new PayConfig();

    private String appId;

    public static PayConfig getInstance() {
        return INSTANCE;
    }

    /** The WeChat app id the WeChat payments go out under. */
    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
