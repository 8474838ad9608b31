// Stand-in for the Beifubao (备付宝) quick-pay SDK's quickpay.sdk.core.QuickPayLauncher (not served here).
// It hands the order's token to the paying app (WeChat or Alipay, host apps that are not rebuilt); whether the
// order was paid is learnt only from the order query.
package quickpay.sdk.core;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import quickpay.sdk.core.config.PayConfig;

public class QuickPayLauncher {
    private static final String ALIPAY_PACKAGE = "com.eg.android.AlipayGphone";
    private static final String ACTION_PAY = "quickpay.sdk.core.action.PAY";

    /**
     * @param type 0: WeChat, 1: Alipay
     */
    public static void launch(Activity activity, String tokenId, int type) {
        if (type == 0) {
            String appId = PayConfig.getInstance().getAppId();
            PayReq req = new PayReq();
            req.appId = appId;
            req.prepayId = tokenId;
            IWXAPI api = WXAPIFactory.createWXAPI(activity, appId);
            api.registerApp(appId);
            if (!api.sendReq(req)) {
                toast(activity, "未安装微信，无法完成支付！");
            }
        } else {
            Intent intent = new Intent(ACTION_PAY)
                    .setPackage(ALIPAY_PACKAGE)
                    .putExtra("token_id", tokenId);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                toast(activity, "未安装支付宝，无法完成支付！");
            }
        }
    }

    // launch may be called from a worker thread
    private static void toast(final Activity activity, final String text) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(activity, text, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
