// Stand-in for the WeChat Open SDK's com.tencent.mm.sdk.modelbase.BaseResp (not served here).
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
    }

    public int errCode;

    public abstract int getType();

    /** Reads the response from the extras of the intent WeChat answers with. */
    public void fromBundle(Bundle bundle) {
        errCode = bundle.getInt("errCode");
    }
}
