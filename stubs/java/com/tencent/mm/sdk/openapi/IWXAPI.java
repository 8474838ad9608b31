// Stand-in for the WeChat Open SDK's com.tencent.mm.sdk.openapi.IWXAPI (not served here).
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    /** Hands the request to WeChat; false when no WeChat takes it. */
    boolean sendReq(BaseReq req);

    /** Reads the response WeChat's intent carries and passes it to the handler; false when there is none. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
