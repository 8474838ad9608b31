/*
 * Checks the two older pay screens. check stores a last order the way PayActivity stores it, opens
 * JihuoActivity and presses 已付款, then returns the latest toast followed by whether the order's
 * feature got enabled. The first test runs check for three platforms, each queried its own way.
 * webPayFromIntentExtras places a web pay order from intent extras alone, follows its link to
 * WeChat and, once the order is marked paid, expects SVIP after the resume.
 */
package com.dorvodex.screens;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dorvodex.AppTestBase;
import com.dorvodex.R;
import com.dorvodex.activity.JihuoActivity;
import com.dorvodex.activity.PayActivity1;
import com.dorvodex.model.HongbaoSettings;
import com.dorvodex.util.PrefsUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import static com.dorvodex.pay.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The pay check of the last order (JihuoActivity) and the web pay screen (PayActivity1). */
public class PayCheckTest extends AppTestBase {

    /** Stores the last order as PayActivity stores it, then presses 已付款 on the check screen. */
    private String check(String platform, String vipType, String orderNo, String queryUrl) throws Exception {
        HongbaoSettings settings = HongbaoSettings.getInstance(RuntimeEnvironment.getApplication());
        // All six values go in as prefs of type 1; the form of queryUrl depends on the platform: a
        // full URL for wap, a form body for beifubao and a signature string for xiaoxiaobeiPub.
        String[][] prefs = {{"vipType", vipType}, {"orderNo", orderNo}, {"payType", "weixin"},
                {"platform", platform}, {"queryUrl", queryUrl}, {"xxbmch", "10004"}};
        for (String[] pref : prefs) {
            PrefsUtil.putDefaultPref(RuntimeEnvironment.getApplication(), pref[0], pref[1], 1);
        }
        final Activity jihuo = Robolectric.buildActivity(JihuoActivity.class).setup().get();
        jihuo.findViewById(R.id.payed_btn).performClick();
        // The screen finishes once the check is done, and the stored order is dropped whether it
        // was paid or not.
        waitFor(() -> jihuo.isFinishing());
        assertNull(PrefsUtil.getDefaultPref(jihuo, "queryUrl", 1));
        return ShadowToast.getTextOfLatestToast() + " " + settings.isFeatureEnabledByKey(vipType);
    }

    @Test
    public void lastOrderIsCheckedTheWayItsPlatformAnswers() throws Exception {
        // Order numbers from System.nanoTime stay unique, and the beifubao order is never marked
        // paid, so it must come back unpaid.
        String paidWap = "J" + System.nanoTime(), unpaidBeifubao = "J" + System.nanoTime();
        String paidXiaoxiao = "J" + System.nanoTime();
        StandInServer.markPaid(paidWap);
        StandInServer.markPaid(paidXiaoxiao);
        assertEquals("支付成功！ true", check("wap", "best", paidWap,
                "http://pay1.example/cgi/pay.ashx/order/info.json?orderno=" + paidWap + "&paytype=weixin"));
        assertEquals("用户未支付！ false", check("beifubao", "big", unpaidBeifubao, "para_id=10001&order_no=" + unpaidBeifubao + "&type=1"));
        assertEquals("支付成功！ true", check("xiaoxiaobeiPub", "min", paidXiaoxiao, "sign-of-" + paidXiaoxiao));
        // The two non-wap platforms are queried by POST to their own endpoints, as the server's
        // request log shows.
        assertTrue(StandInServer.requests().contains("POST http://payquery.example/ali_pay/merchantsearch"));
        assertTrue(StandInServer.requests().contains("POST http://api2.xiaoxiaopay.com/query"));
    }

    @Test
    public void webPayFromIntentExtras() throws Exception {
        install(WECHAT);
        Intent intent = new Intent().putExtra("name", "SVIP功能").putExtra("vipType", "svip")
                .putExtra("price", 30f).putExtra("payType", "weixin");
        ActivityController<PayActivity1> pay = Robolectric.buildActivity(PayActivity1.class, intent).setup();
        // The WebView is added to the content view some time after setup, so the test waits for it
        // before reading the loaded URL.
        waitFor(() -> pay.get().findViewById(android.R.id.content) != null
                && ((ViewGroup) pay.get().findViewById(android.R.id.content)).getChildAt(0) instanceof WebView);
        WebView web = (WebView) ((ViewGroup) pay.get().findViewById(android.R.id.content)).getChildAt(0);
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("/callclient.do?q=TN"));
        // The 30 yuan price goes out as orderamt=3000 fen in the order request.
        assertTrue(StandInServer.requests().toString().contains("orderamt=3000&orderno=" + StandInServer.lastOrderNo()));
        assertTrue(followPayLink(web).startsWith("weixin://wxpay/"));
        // Following the weixin link starts an ACTION_VIEW activity, the hand-off to WeChat.
        assertEquals(Intent.ACTION_VIEW, shadowOf(pay.get()).getNextStartedActivity().getAction());
        StandInServer.markPaid(StandInServer.lastOrderNo());
        pay.pause().resume(); // back from WeChat
        // On resume the app queries the order, and because it is paid the screen toasts success,
        // enables SVIP and finishes.
        waitFor(() -> pay.get().isFinishing());
        assertEquals("支付成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(HongbaoSettings.getInstance(pay.get()).isSvipActive());
    }
}
