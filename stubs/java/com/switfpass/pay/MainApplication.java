// Stand-in for the Swiftpass (威富通) pay SDK's com.switfpass.pay.MainApplication (not served here).
package com.switfpass.pay;

public class MainApplication {
    /** Trade type of a WeChat in-app payment. */
    public static final String WX_APP_TYPE = "pay.weixin.app";
}
