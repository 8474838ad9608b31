package com.dorvodex.group;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dorvodex.R;
import com.dorvodex.group.activity.DaybookActivity;
import com.dorvodex.group.activity.MyActivity;
import com.dorvodex.group.activity.RoomActivity;
import com.dorvodex.group.activity.WithdrawActivity;
import com.dorvodex.model.HongbaoSettings;
import com.dorvodex.pay.PayQueryActivity;
import com.dorvodex.util.PrefsUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyActivityTest extends GroupTestBase {

    /**
     * Each call consumes one recorded start, so successive calls see successive launches. The
     * activity is named by its component class, or by its target package when the intent has no
     * component.
     */
    private static String nextStarted(android.app.Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getPackage();
    }

    @Test
    public void roomsAndMyPage() throws Exception {
        RoomActivity rooms = Robolectric.buildActivity(RoomActivity.class).setup().get();
        // The list fills asynchronously, so this waits for the first room's title before it counts
        // rows.
        waitFor(() -> text(rooms.getWindow().getDecorView(), R.id.room_tv).equals("红包接龙1群"));
        RecyclerView list = (RecyclerView) rooms.findViewById(R.id.room_rv);
        assertEquals(6, list.getAdapter().getItemCount()); // 5 rooms and the room's rules
        assertEquals("红包接龙2群", text(row(list, 1), R.id.name_tv));
        assertEquals("红包接龙1群", text(row(list, 5), R.id.room_tv));
        // Row 5 is the rules row. Its rule text stays hidden until look_lin is clicked, which
        // makes it visible.
        assertEquals(View.GONE, row(list, 5).findViewById(R.id.rule_tv).getVisibility());
        row(list, 5).findViewById(R.id.look_lin).performClick();
        assertEquals(View.VISIBLE, row(list, 5).findViewById(R.id.rule_tv).getVisibility());

        ActivityController<MyActivity> controller = Robolectric.buildActivity(MyActivity.class).setup();
        MyActivity my = controller.get();
        View screen = my.getWindow().getDecorView();
        assertEquals("hb", text(screen, R.id.name_tv));
        assertEquals("ID：" + uid, text(screen, R.id.id_tv));
        assertEquals("1.88元", text(screen, R.id.money_tv));
        my.findViewById(R.id.withdraw_btn).performClick();
        // nextStarted has just consumed this launch, so the next assertion sees only the order_rel
        // start.
        assertEquals(WithdrawActivity.class.getName(), nextStarted(my));
        my.findViewById(R.id.order_rel).performClick();
        assertEquals(DaybookActivity.class.getName(), nextStarted(my));
        my.findViewById(R.id.rule_rel).performClick();
        dialogView().findViewById(R.id.ok_btn).performClick();
        // The OK button of the rules dialog dismisses it.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // share: a WeChat chat, moments, or the link copied
        checkUpdate(my);
        waitFor(() -> !HongbaoSettings.getInstance(app).getWxAppId().isEmpty()); // config.json, fetched at start
        String url = HongbaoSettings.getInstance(app).getDownloadUrl();
        int[] scenes = {R.id.wx_iv, R.id.coshow_iv};
        // The loop index is also the expected scene extra: wx_iv must send scene 0 and coshow_iv
        // scene 1. Each goes to package com.tencent.mm with the download URL from the fetched
        // config.
        for (int scene = 0; scene < 2; scene++) {
            my.findViewById(R.id.share_rel).performClick();
            dialogView().findViewById(scenes[scene]).performClick();
            Intent toWeChat = shadowOf(my).getNextStartedActivity();
            assertEquals("com.tencent.mm", toWeChat.getPackage());
            assertEquals(scene, toWeChat.getIntExtra("scene", -1));
            assertEquals(url, toWeChat.getStringExtra("webpageUrl"));
        }
        my.findViewById(R.id.share_rel).performClick();
        dialogView().findViewById(R.id.copy_iv).performClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(url, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("分享链接已复制！", ShadowToast.getTextOfLatestToast());

        my.findViewById(R.id.exit_btn).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper tasks queued by the confirmation, so the logout finishes before the
        // preference and toast are read.
        idleFor(0);
        // Logging out stores an empty string under loginInfo.
        assertEquals("", PrefsUtil.getDefaultPref(app, "loginInfo", 1));
        assertEquals("退出登录成功！", ShadowToast.getTextOfLatestToast());
        assertTrue(my.isFinishing());
    }

    /** An order is unpaid unless paid: only a paid one adds to the balance and reports it. */
    @Test
    public void rechargeUnpaidThenPaid() throws Exception {
        ActivityController<MyActivity> controller = Robolectric.buildActivity(MyActivity.class).setup();
        MyActivity my = controller.get();
        checkUpdate(my);
        my.findViewById(R.id.pay_btn).performClick();
        // The pay dialog stays open, and its own pay_btn is clicked again below to start the
        // second order.
        View payDialog = dialogView();
        recharge(my, false);
        assertEquals(PayQueryActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // An unpaid order must send no balance update for this user.
        assertFalse(StandInServer.requests().stream().anyMatch(r -> r.contains("/update_memberBalance?uid=" + uid + "&")));

        // the order left unconfirmed is asked about before the next one
        payDialog.findViewById(R.id.pay_btn).performClick();
        // The positive answer to the question about the earlier order lets the new one proceed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
        finishPay(my, true);
        // 10.0 is the price of the recharge row picked by default. The request must carry it as
        // money.
        waitFor(() -> StandInServer.requests().stream()
                .anyMatch(r -> r.contains("/update_memberBalance?uid=" + uid + "&") && r.contains("&money=10.0&")));
        // 1.88 + 10 = 11.88 on the server once the paid order is credited.
        waitFor(() -> StandInServer.balance(uid) == 11.88f);
        // Pausing and resuming makes the page show the credited balance. The assertion depends on
        // the resume path refreshing money_tv.
        controller.pause().resume();
        assertEquals("11.88元", text(my.getWindow().getDecorView(), R.id.money_tv));
    }
}
