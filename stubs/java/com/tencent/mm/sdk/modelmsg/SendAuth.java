// Stand-in for the WeChat Open SDK's com.tencent.mm.sdk.modelmsg.SendAuth (not served here).
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseResp;

public final class SendAuth {

    /** WeChat's answer to a login request: the authorization code. */
    public static class Resp extends BaseResp {
        public String code;

        @Override
        public int getType() {
            return ConstantsAPI.COMMAND_SENDAUTH;
        }

        @Override
        public void fromBundle(Bundle bundle) {
            super.fromBundle(bundle);
            code = bundle.getString("code");
        }
    }

    private SendAuth() {
    }
}
