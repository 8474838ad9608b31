package com.dorvodex.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import com.dorvodex.AppTestBase;
import com.dorvodex.R;
import com.dorvodex.activity.MainActivity2;
import com.dorvodex.dialog.DiscountDialog;
import com.dorvodex.dialog.MainPayDialog;
import com.dorvodex.dialog.PayDialog;
import com.dorvodex.dialog.RewardDialog;
import com.dorvodex.model.HongbaoSettings;
import com.dorvodex.model.VipInfo;
import com.dorvodex.pay.channel.PayChannel;
import com.dorvodex.pay.channel.PayInfo;
import com.dorvodex.util.PrefsUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInServer;

import static com.dorvodex.pay.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The rules buying rests on: discounts and channels, the pending order, the result codes. */
public class PayRulesTest extends AppTestBase {
    /**
     * QUERY plus an order number is the status URL a weixin order stores as "queryUrl"; with "old"
     * appended it stands for a pending order left over from before.
     */
    private static final String QUERY = "http://pay1.example/cgi/pay.ashx/order/info.json?paytype=weixin&orderno=";
    private Activity home;
    private HongbaoSettings settings;

    @Before
    public void openHome() throws Exception {
        home = Robolectric.buildActivity(MainActivity2.class).setup().get();
        settings = HongbaoSettings.getInstance(home);
        waitFor(() -> (Boolean) PrefsUtil.getDefaultPref(home, "thankEnabled", 2)); // its update check stores no more
    }

    /** Clicks a pay button; returns the amount (fen) and channel of the pay page, and lets the order time out. */
    private String pay(Dialog dialog, int button) throws Exception {
        dialog.findViewById(button).performClick();
        String url = shadowOf(payPage(openPayActivity())).getLastLoadedUrl();
        // Waiting for the static flag to drop before returning lets the next click start a fresh
        // order.
        advanceUntil(() -> !PayLauncher.paying); // unpaid: the 20 s timeout ends it (A006)
        assertEquals("网络连接超时，请稍后重试！", ShadowToast.getTextOfLatestToast());
        // The regex keeps the two groups, so "...orderamt=900&...paytype=weixin" becomes "900
        // weixin"; this relies on orderamt coming before paytype in the URL.
        return url.replaceAll(".*orderamt=(\\d+).*paytype=(\\w+).*", "$1 $2");
    }

    @Test
    public void eachButtonPaysItsChannelAtItsDiscount() throws Exception {
        install(WECHAT, ALIPAY, QQ);
        settings.setUnionPayShown(true);
        settings.setQqPayShown(true);
        settings.setAlipayShown(true);
        settings.setWxPayShown(true);
        // Discounts are tenths of the price, as the 折 labels show, so 8 pays 80 percent; union
        // therefore sends 12.8 × 0.8 = 10.24 as 1020 fen.
        settings.setUnionPayDiscount(8);   // union
        settings.setQqPayDiscount(9.5f); // QQ
        settings.setAlipayDiscount(5);   // alipay: 5 is no discount
        settings.setWxPayDiscount(7);   // weixin

        new MainPayDialog(home, settings.findFeatureByKey("best")).show(); // 12.8
        Dialog main = ShadowDialog.getLatestDialog();
        assertEquals("微信支付（限时7.0折）", text(main, R.id.wx_btn));
        assertEquals("支付宝支付", text(main, R.id.alipay_btn));
        assertEquals("QQ支付（限时9.5折）", text(main, R.id.qq_btn));
        assertEquals("银联支付（限时8.0折）", text(main, R.id.union_btn));
        // Weixin at 7 gives 12.8 × 0.7 = 8.96, rounded to one decimal 9.0 yuan and sent as 900
        // fen; QQ at 9.5 gives 12.16, sent as 1220.
        assertEquals("900 weixin", pay(main, R.id.wx_btn));
        assertEquals("1280 alipay", pay(main, R.id.alipay_btn));
        assertEquals("1220 QQpay", pay(main, R.id.qq_btn));
        assertEquals("1020 Unionpay", pay(main, R.id.union_btn));

        VipInfo thank = new VipInfo(); // the item's own discount comes off first, then the channel's
        thank.setKey("thank");
        thank.setName("自动答谢功能");
        thank.setCurrPrice(17.3f);
        thank.setDiscountPrice(5);
        new PayDialog(home, thank).show();
        Dialog payDialog = ShadowDialog.getLatestDialog();
        assertEquals("17.3元", text(payDialog, R.id.pre_price_tv));
        // 17.3 − 5 = 12.3, and alipay's 5 leaves that unchanged.
        assertEquals("12.3元", text(payDialog, R.id.price_tv)); // alipay preselected
        payDialog.findViewById(R.id.wx_rel).performClick();
        // 12.3 × 0.7 = 8.61, shown as 8.6 and sent as 860 fen.
        assertEquals("8.6元", text(payDialog, R.id.price_tv));
        assertEquals("860 weixin", pay(payDialog, R.id.pay_btn));

        new DiscountDialog(home, settings.findFeatureByKey("svip"), "SVIP").show(); // 9.8
        // The SVIP offer costs 9.8, and union's 8 gives 9.8 × 0.8 = 7.84, so 780 fen.
        assertEquals("780 Unionpay", pay(ShadowDialog.getLatestDialog(), R.id.union_btn));

        settings.setUnionPayShown(false);
        new RewardDialog(home).show();
        Dialog reward = ShadowDialog.getLatestDialog();
        // Turning the union channel off in settings removes its button from RewardDialog entirely.
        assertEquals(View.GONE, reward.findViewById(R.id.union_btn).getVisibility());
        assertEquals("8.88", text(reward, R.id.price_tv));
        ((EditText) reward.findViewById(R.id.price_et)).setText("."); // half typed: the amount stays
        assertEquals("8.88", text(reward, R.id.price_tv));
        ((EditText) reward.findViewById(R.id.price_et)).setText("0.5");
        assertEquals("100 QQpay", pay(reward, R.id.qq_btn)); // at least 1 yuan
    }

    @Test
    public void unconfirmedOrderIsPromptedAndClearedByUnpaid() throws Exception {
        // A stored queryUrl is how an order with an unconfirmed result is remembered, and it makes
        // the next pay click ask first.
        PrefsUtil.putDefaultPref(home, "queryUrl", QUERY + "old", 1);
        new MainPayDialog(home, settings.findFeatureByKey("best")).show();
        Dialog main = ShadowDialog.getLatestDialog();
        main.findViewById(R.id.wx_btn).performClick();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("您上笔订单支付结果未确认\n是否继续此次支付？", shadowOf(prompt).getMessage());
        prompt.getButton(AlertDialog.BUTTON_NEGATIVE).performClick(); // 取消支付
        idle();
        // Cancelling keeps the pending order and starts no payment.
        assertNotNull(PrefsUtil.getDefaultPref(home, "queryUrl", 1));
        assertFalse(PayLauncher.paying);

        main.findViewById(R.id.wx_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // 继续支付
        idle();
        // Continuing drops the pending order before the app check, so queryUrl is cleared even
        // though this test installs no WeChat.
        assertNull(PrefsUtil.getDefaultPref(home, "queryUrl", 1));
        assertEquals("您的手机未安装微信,无法完成支付！", ShadowToast.getTextOfLatestToast()); // no WeChat here
        assertNull(shadowOf(home).getNextStartedActivity());

        // the pay-result screen of an unconfirmed order: 未付款 drops it
        PrefsUtil.putDefaultPref(home, "queryUrl", QUERY + "old", 1);
        // A result screen opened with A007 asks whether the order was paid, and its negative
        // button is the 未付款 answer.
        ActivityController<PayQueryActivity> result = Robolectric.buildActivity(PayQueryActivity.class,
                new Intent().putExtra("resultCode", "A007")).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertNull(PrefsUtil.getDefaultPref(home, "queryUrl", 1));
        assertTrue(result.get().isFinishing());
    }

    @Test
    public void handleResultRetriesThenGivesTheFinalMessage() throws Exception {
        final List<String> results = new ArrayList<>();
        PayLauncher.ResultCallback callback = (status, message) -> results.add(status + " " + message);
        // Order numbers taken from System.nanoTime stay unique, so queries() counts only this
        // test's requests.
        String unpaid = "U" + System.nanoTime(), paid = "P" + System.nanoTime();
        StandInServer.markPaid(paid);

        // An unpaid order gives a single callback, after the query and its retries, which reports
        // A004 with the order-placed message, as the final list shows.
        channel(unpaid, callback).queryResult();
        advanceUntil(() -> !results.isEmpty());
        assertEquals(6, queries(unpaid)); // the query and 5 retries
        channel(paid, callback).queryResult();
        advanceUntil(() -> results.size() == 2);
        // A paid order is answered by its first query with A001.
        assertEquals(1, queries(paid));
        // handleResult maps codes straight to messages: A005 to order failed and A006 to the
        // timeout text.
        channel("x", callback).handleResult("A005");
        channel("x", callback).handleResult("A006");
        idle();

        // A weifutong channel with mch and sign builds its own query URL, and a gateway reply
        // without a trade state is reported as A003.
        PayInfo unknown = new PayInfo().setPlatform("weifutong").setPayType("weixin").setMch("m").setSign("k");
        unknown.setOrderNo("S" + System.nanoTime()); // the gateway answers it without a trade state
        PayChannel swiftpass = PayChannel.create(null, unknown, callback);
        unknown.setQueryUrl(swiftpass.getQueryUrl());
        swiftpass.queryResult();
        // Five results: the two queries, the two direct codes and the A003.
        advanceUntil(() -> results.size() == 5);

        PayChannel paying = PayChannel.create(home, new PayInfo().setPlatform("wap"), callback);
        // A timeout message is queued 20 s ahead and A001 arrives at once, yet after 21 s only
        // that one A001 is added, so no A006 follows a result that has already come in.
        paying.getHandler().sendEmptyMessageDelayed(0, 20000); // the pay timeout, then the order is paid
        paying.handleResult("A001");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        assertEquals(Arrays.asList("A004 下单成功！", "A001 支付成功！", "A005 下单失败！", "A006 网络连接超时，请稍后重试！",
                "A003 支付异常！", "A001 支付成功！"), results);
    }

    @Test
    public void payLinkWithoutAppIdStillOpensWeChat() throws Exception {
        install(WECHAT);
        new MainPayDialog(home, settings.findFeatureByKey("best")).show();
        ShadowDialog.getLatestDialog().findViewById(R.id.wx_btn).performClick();
        ActivityController<PayActivity> pay = openPayActivity();
        WebView web = payPage(pay);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "intent://dl/business/?ticket=t1");
        assertTrue(shadowOf(pay.get()).getNextStartedActivity().getDataString()
                .endsWith("&url=weixin://dl/business/?ticket=t1"));
        // Waiting out the pay timeout clears PayLauncher.paying before the next test.
        advanceUntil(() -> !PayLauncher.paying);
    }

    /**
     * Builds a channel for the query tests: wap platform, weixin type, and QUERY plus the order
     * number; a null context is enough for queryResult and handleResult here.
     */
    private static PayChannel channel(String orderNo, PayLauncher.ResultCallback callback) {
        PayInfo info = new PayInfo().setPlatform("wap").setPayType("weixin");
        info.setOrderNo(orderNo);
        info.setQueryUrl(QUERY + orderNo);
        return PayChannel.create(null, info, callback);
    }
}
