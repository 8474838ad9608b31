/*
 * Buys features through the pay flow under Robolectric. A click on the home screen or a pay dialog
 * starts PayActivity, and its page link is followed as the web engine would follow it.
 * StandInServer either leaves the order unpaid or is told it is paid before the activity resumes.
 * Each test then checks the result code PayQueryActivity gets, the number of status queries the
 * server answered and the flags HongbaoSettings holds. The Host helpers step the looper clock, so
 * retries that wait seconds run at once.
 */
package com.dorvodex.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;

import com.dorvodex.AppTestBase;
import com.dorvodex.R;
import com.dorvodex.activity.MainActivity2;
import com.dorvodex.dialog.DiscountDialog;
import com.dorvodex.dialog.MainPayDialog;
import com.dorvodex.model.HongbaoSettings;
import com.dorvodex.util.PrefsUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import static com.dorvodex.pay.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Buying a feature, from the pay dialog to the result. */
public class BuyTest extends AppTestBase {
    private Activity home;
    private HongbaoSettings settings;

    @Before
    public void openHome() throws Exception {
        home = Robolectric.buildActivity(MainActivity2.class).setup().get();
        settings = HongbaoSettings.getInstance(home);
        waitFor(() -> (Boolean) PrefsUtil.getDefaultPref(home, "thankEnabled", 2)); // the screen's update check is over
    }

    @Test
    public void unpaidBuyEndsOnResultScreenWhereTheTimedQueryFindsItPaid() throws Exception {
        // WeChat has to be installed, or the wx button stops with a toast and opens no pay screen,
        // as PayRulesTest shows.
        install(WECHAT);
        home.findViewById(R.id.best_lin).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("开通手气最佳功能", text(dialog, R.id.title_tv));
        dialog.findViewById(R.id.wx_btn).performClick();

        ActivityController<PayActivity> pay = openPayActivity();
        assertEquals("wap", PrefsUtil.getDefaultPref(home, "platform", 1)); // pay.json's channel for weixin
        assertTrue(followPayLink(payPage(pay)).startsWith("weixin://"));
        // The order number is read here because queries() counts the server's requests by it.
        final String orderNo = StandInServer.lastOrderNo();
        pay.pause().resume(); // back from WeChat, unpaid
        // With the order unpaid, the query on resume and its 5 retries all fail, 6 requests in
        // all, so the app starts the result screen with A007, the code for an order whose payment
        // is unconfirmed.
        Intent result = started(PayQueryActivity.class);
        assertEquals("A007", result.getStringExtra("resultCode"));
        assertEquals(6, queries(orderNo));

        // Building the result screen from the intent the app sent makes it ask the 是否已完成付款
        // question that A007 leads to.
        Robolectric.buildActivity(PayQueryActivity.class, result).setup();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("是否已完成付款？", shadowOf(ask).getMessage());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 已付款
        idle();
        assertEquals("正在查询订单结果，请您耐心稍等片刻...", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
        // The timed query after 已付款 makes its own 6 requests, so 6 + 6 = 12, while advanceUntil
        // moves the clock 100 ms a step.
        advanceUntil(() -> queries(orderNo) == 12); // a round of queries, still unpaid
        // Marking the order paid only now makes the 13th request the first one to see it, so that
        // query ends in A001.
        StandInServer.markPaid(orderNo);
        assertEquals("A001", started(PayQueryActivity.class).getStringExtra("resultCode")); // the next timed query
        assertEquals(13, queries(orderNo));
        assertTrue(settings.isFeatureEnabledByKey("best"));
        // A confirmed payment also removes the stored queryUrl, so the next buy is not prompted
        // about a pending order.
        assertNull(PrefsUtil.getDefaultPref(home, "queryUrl", 1));
    }

    @Test
    public void paidBuyUnlocksTheFeatureThenOffersSvip() throws Exception {
        install(WECHAT);
        new MainPayDialog(home, settings.findFeatureByKey("min")).show();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.wx_btn).performClick();
        ActivityController<PayActivity> pay = openPayActivity();
        followPayLink(payPage(pay));
        StandInServer.markPaid(StandInServer.lastOrderNo());
        pay.pause().resume();
        // Polling the flag instead of a query count works here because the order is paid before
        // its first query.
        advanceUntil(() -> settings.isFeatureEnabledByKey("min"));
        assertEquals("支付成功！", ShadowToast.getTextOfLatestToast());
        assertFalse(dialog.isShowing());
        // Buying a single feature makes the app open a DiscountDialog for SVIP, with the old price
        // in brackets, while SVIP itself stays off.
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("开通SVIP优惠礼包", text(offer, R.id.title_tv));
        assertEquals("( ¥30.0 )", text(offer, R.id.pre_price_tv));
        assertFalse(settings.isSvipActive());

        offer.findViewById(R.id.wx_btn).performClick(); // the offer itself, paid: SVIP, and no further offer
        pay = openPayActivity();
        // orderamt is in fen, so 980 is the 9.8 yuan offer price.
        assertTrue(shadowOf(payPage(pay)).getLastLoadedUrl().contains("orderamt=980&"));
        followPayLink(payPage(pay));
        StandInServer.markPaid(StandInServer.lastOrderNo());
        pay.pause().resume();
        advanceUntil(() -> settings.isSvipActive());
        assertFalse(offer.isShowing());
        // Counting the DiscountDialogs among every dialog shown in this test proves that paying
        // the offer opened no second offer.
        int offers = 0;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof DiscountDialog) offers++;
        }
        assertEquals(1, offers);
    }
}
