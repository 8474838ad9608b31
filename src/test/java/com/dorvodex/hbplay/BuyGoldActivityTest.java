/*
 * One Robolectric test follows a gold-pack purchase from GrabMainActivity through BuyGoldActivity
 * to the web pay page. It checks that the order is queried but left open, and that
 * PayQueryActivity then asks whether payment was completed. The pay channels are set by hand, with
 * Alipay shown and installed and WeChat hidden, so only the Alipay box is offered.
 * advanceUntilStarted alternates between advancing the main looper and draining started intents
 * until the wanted activity appears or 20 seconds pass.
 */
package com.dorvodex.hbplay;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;

import com.dorvodex.R;
import com.dorvodex.model.HongbaoSettings;
import com.dorvodex.pay.PayActivity;
import com.dorvodex.pay.PayQueryActivity;
import com.dorvodex.util.HttpUtils;
import com.dorvodex.util.PrefsUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class BuyGoldActivityTest extends HbplayTestBase {
    @Test
    public void aPackAndAChannelGoToPayAndTheOrderStaysUnpaid() throws Exception {
        // update.json: isAlipay on, isWX off
        HongbaoSettings.getInstance(app()).setAlipayShown(true);
        HongbaoSettings.getInstance(app()).setWxPayShown(false);
        PackageInfo alipay = new PackageInfo();
        alipay.packageName = "com.eg.android.AlipayGphone";
        // Registering a package under Alipay's name makes the app see Alipay as installed.
        shadowOf(app().getPackageManager()).installPackage(alipay);

        GrabMainActivity grab = Robolectric.setupActivity(GrabMainActivity.class);
        click(grab, R.id.buy_gold_tv);
        BuyGoldActivity buy = follow(grab, BuyGoldActivity.class).get();
        assertEquals(View.GONE, buy.findViewById(R.id.type_wx_cb).getVisibility());
        // With WeChat hidden, the Alipay box is the only one and starts checked.
        assertTrue(((CheckBox) buy.findViewById(R.id.type_zfb_cb)).isChecked());
        click(buy, R.id.type_3_tv);
        click(buy, R.id.topay_tv);
        // Paying starts PayActivity only after an asynchronous step, so this waits for the launch
        // before following it.
        waitFor(() -> shadowOf(buy).peekNextStartedActivity() != null);

        ActivityController<PayActivity> pay = follow(buy, PayActivity.class);
        // The pay page's WebView is the first child of the content view.
        WebView web = (WebView) ((ViewGroup) pay.get().findViewById(android.R.id.content)).getChildAt(0);
        ShadowWebView shadowWeb = shadowOf(web);
        String page = shadowWeb.getLastLoadedUrl();
        // Pack 3 yields orderamt=900 with the Alipay channel in the gateway URL.
        assertTrue(page, page.contains("orderamt=900") && page.contains("paytype=alipay"));
        // the gateway's page links into Alipay; the web view hands the link over and the user comes back
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(HttpUtils.fetchText(page));
        assertTrue(link.find());
        // Passing the link to the client acts as if the page had navigated to it.
        shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web, link.group(1));
        // Pausing and resuming acts as the user's return to the app, which starts the order query.
        pay.pause().resume();

        // The order number is read from the same preference the query uses.
        String orderNo = (String) PrefsUtil.getDefaultPref(app(), "orderNo", 1);
        Intent query = advanceUntilStarted(PayQueryActivity.class);
        // The query result reaches PayQueryActivity as resultCode A007.
        assertEquals("A007", query.getStringExtra("resultCode"));
        assertTrue(StandInServer.requests().toString().contains("order/info.json?orderno=" + orderNo));
        assertTrue(((String) PrefsUtil.getDefaultPref(app(), "queryUrl", 1)).contains(orderNo)); // still open

        Robolectric.buildActivity(PayQueryActivity.class, query).setup();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The query activity opens by asking whether payment was completed.
        assertEquals("是否已完成付款？", shadowOf(dialog).getMessage().toString());
    }

    // the order query retries on the main looper's clock while the answers come on worker threads
    private static Intent advanceUntilStarted(Class<?> type) throws Exception {
        // The 20-second deadline is wall-clock time, since worker threads need real time to
        // answer.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            // Advancing the looper's clock by 100 ms lets the delayed retries fire.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Intent intent;
            // Every queued start is drained; starts of other activities are discarded.
            while ((intent = shadowOf(app()).getNextStartedActivity()) != null) {
                if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                    return intent;
                }
            }
            Thread.sleep(20);
        }
        fail(type.getName() + " not started");
        // fail throws, so this return is never reached.
        return null;
    }
}
