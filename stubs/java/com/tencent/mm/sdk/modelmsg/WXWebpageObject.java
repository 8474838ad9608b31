// Stand-in for the WeChat Open SDK's com.tencent.mm.sdk.modelmsg.WXWebpageObject (not served here).
package com.tencent.mm.sdk.modelmsg;

public class WXWebpageObject {
    public String webpageUrl;
}
