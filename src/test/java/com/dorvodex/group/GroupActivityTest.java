/*
 * Plays the group red-packet game in GroupActivity against the server. Packets arrive from a
 * poller, other members grab them, and a countdown leads to the next packet. The member recharges
 * through the pay flow, grabs, and uses the new-message counter and the result screen, and closing
 * the screen stops the poller. rows() binds every adapter position into a fresh view holder, so it
 * reads rows that are off screen. Tests that post to the activity's handler or set UserInfo's
 * roomId reach private state by reflection, before or while the activity runs.
 */
package com.dorvodex.group;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dorvodex.R;
import com.dorvodex.group.activity.GroupActivity;
import com.dorvodex.group.activity.ResultActivity;
import com.dorvodex.group.model.MsgItem;
import com.dorvodex.group.model.UserInfo;
import com.dorvodex.util.HttpUtils;
import com.dorvodex.util.PrefsUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GroupActivityTest extends GroupTestBase {

    private static int type(RecyclerView list, int position) {
        // The view type is the row's layout resource id, which is why rows() compares it with
        // R.layout values.
        return list.getAdapter().getItemViewType(position);
    }

    /** The rows as "hb sender", "rob grabber < sender", "next sender", "hint name content". */
    private static List<String> rows(RecyclerView list) {
        List<String> rows = new ArrayList<>();
        RecyclerView.Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A new holder for each position, not the list's recycled ones, so every row is bound
            // whether it is visible or not.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, type(list, i));
            adapter.bindViewHolder(holder, i);
            View v = holder.itemView;
            if (type(list, i) == R.layout.item_msg_hint) {
                rows.add("hint " + text(v, R.id.name_tv) + " " + text(v, R.id.cont_tv));
            } else if (type(list, i) == R.layout.item_msg_rob) {
                rows.add("rob " + text(v, R.id.name_tv) + " < " + text(v, R.id.from_name_tv));
            } else {
                // Any type other than hint, rob or hb is reported as "next".
                rows.add((type(list, i) == R.layout.item_msg_hb ? "hb " : "next ") + text(v, R.id.name_tv));
            }
        }
        return rows;
    }

    @Test
    public void packetsGrabsAndResults() throws Exception {
        ActivityController<GroupActivity> controller = Robolectric.buildActivity(GroupActivity.class).setup();
        GroupActivity activity = controller.get();
        // Loads update.json's settings, including the pay rows the recharge needs later.
        checkUpdate(activity);
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.group_rv);
        // A new member's balance is the registration reward.
        assertEquals("1.88", text(activity.getWindow().getDecorView(), R.id.money_tv));
        play(() -> list.getAdapter().getItemCount() >= 2, 3000);
        // The first row is always the fixed hint.
        assertEquals("hint 温馨提示 抢包金额最小的发，系统自动代发！红包正在派发中，请稍候！", rows(list).get(0));
        assertEquals(R.layout.item_msg_hb, type(list, 1));

        // grabs as they come, then the next packet after the countdown
        play(() -> {
            int n = list.getAdapter().getItemCount();
            // The tail must end with next, hint and packet rows, so one full round has been
            // played.
            return n > 4 && type(list, n - 1) == R.layout.item_msg_hb && type(list, n - 3) == R.layout.item_msg_next;
        }, 30000);
        List<String> rows = rows(list);
        int n = rows.size();
        // Reading back from the end: the old packet at n-8, its four grabs from n-7 to n-4, then
        // next, hint and the new packet.
        assertTrue(rows.get(n - 8).startsWith("hb "));
        String sender = rows.get(n - 8).substring(3);
        for (int i = n - 7; i < n - 3; i++) {
            assertTrue(rows.get(i), rows.get(i).startsWith("rob ") && rows.get(i).endsWith(" < " + sender));
        }
        String next = rows.get(n - 1).substring(3);
        // The next row names the sender of the new packet.
        assertEquals("next " + next, rows.get(n - 3));
        assertEquals("hint 系统提示 GO", rows.get(n - 2));

        // under 10 the new packet asks for a recharge first
        row(list, n - 1).findViewById(R.id.hb_iv).performClick();
        // With 1.88, below 10, tapping the packet shows the balance and asks for a recharge.
        assertEquals("当前账户余额\n1.88", text(dialogView(), R.id.money_tv));
        // This opens the group PayDialog, whose own pay button recharge() taps.
        dialogView().findViewById(R.id.pay_btn).performClick();
        recharge(activity, true);
        // 1.88 plus the recharge of 10 makes 11.88.
        assertEquals(11.88f, UserInfo.getInstance().getBalance(), 0.001f);

        // then the first grab asks for the rules once, then the grab adds to the balance
        row(list, n - 1).findViewById(R.id.hb_iv).performClick();
        dialogView().findViewById(R.id.ok_btn).performClick();
        // Confirming the rules stores isTakeHint as a boolean (type code 2), so the rules are
        // asked for only once.
        assertTrue((Boolean) PrefsUtil.getDefaultPref(app, "isTakeHint", 2));
        View take = dialogView();
        // The grabbed amount appears once the dialog shows its amount area.
        play(() -> take.findViewById(R.id.hb_lin).getVisibility() == View.VISIBLE, 5000);
        float got = Float.parseFloat(text(take, R.id.money_tv));
        assertEquals(11.88f + got, UserInfo.getInstance().getBalance(), 0.001f);
        assertEquals(UserInfo.getInstance().getBalance() + "", text(activity.getWindow().getDecorView(), R.id.money_tv));
        // The balance held by the server matches the one the app shows.
        assertEquals(StandInServer.balance(uid), UserInfo.getInstance().getBalance(), 0.001f);

        // scrolled up, new rows are counted; the counter scrolls back down
        list.scrollToPosition(0);
        // While the list is scrolled away from the bottom, rows from a new round are counted
        // instead of shown.
        play(() -> type(list, list.getAdapter().getItemCount() - 1) == R.layout.item_msg_next, 10000);
        View counter = activity.findViewById(R.id.newmsg_count_tv);
        assertEquals(View.VISIBLE, counter.getVisibility());
        assertTrue(((android.widget.TextView) counter).getText().toString().endsWith(" 条新消息"));
        counter.performClick();
        // Tapping the counter hides it again.
        assertEquals(View.GONE, counter.getVisibility());

        // the finished packet shows everyone's luck, the best marked
        row(list, n - 1).findViewById(R.id.hb_iv).performClick();
        // The finished packet's dialog links to ResultActivity.
        dialogView().findViewById(R.id.hint_tv).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), intent.getComponent().getClassName());
        ResultActivity result = Robolectric.buildActivity(ResultActivity.class, intent).setup().get();
        RecyclerView results = (RecyclerView) result.findViewById(R.id.result_rv);
        // One result row per grab, four in all.
        assertEquals(4, results.getAdapter().getItemCount());
        float best = 0;
        int bestRow = -1;
        boolean mine = false;
        for (int i = 0; i < 4; i++) {
            View r = row(results, i);
            // Strips the "+" and "元" around the amount.
            float money = Float.parseFloat(text(r, R.id.money_tv).replace("+", "").replace("元", ""));
            // The strict comparison makes the first row the best one when amounts tie.
            if (money > best) {
                best = money;
                bestRow = i;
            }
            // Exact float equality works only because both values are parsed from text formatted
            // the same way.
            mine |= money == got && text(r, R.id.name_tv).equals(UserInfo.getInstance().getNickname());
        }
        assertTrue(mine);
        for (int i = 0; i < 4; i++) {
            // Only the best row shows the badge.
            assertEquals(i == bestRow ? View.VISIBLE : View.GONE, row(results, i).findViewById(R.id.best_tv).getVisibility());
        }

        // Destroying the screen sends the leave-room request.
        controller.pause().stop().destroy();
        // The trailing '&' keeps a longer user id from matching.
        waitFor(() -> StandInServer.requests().stream().anyMatch(r -> r.contains("/userOut_room?userid=" + uid + "&")));
    }

    /** The charge of 10: a packet the member sends (as its smallest grab) costs 10, except the first one shown. */
    @Test
    public void ownPacketCostsTenExceptTheFirst() throws Exception {
        ActivityController<GroupActivity> controller = Robolectric.buildActivity(GroupActivity.class).setup();
        GroupActivity activity = controller.get();
        checkUpdate(activity);
        View screen = activity.getWindow().getDecorView();
        Field field = GroupActivity.class.getDeclaredField("handler");
        field.setAccessible(true);
        // The activity's handler, to which the test posts messages the way the poller does.
        Handler handler = (Handler) field.get(activity);
        sendOwnPacket(handler); // before the poller's first packet
        // The hint plus the member's own packet.
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.group_rv)).getAdapter().getItemCount());
        // The first own packet is free, so the balance stays at 1.88.
        assertEquals("1.88", text(screen, R.id.money_tv));
        activity.findViewById(R.id.pay_lin).performClick();
        // The recharge raises the balance to 11.88.
        recharge(activity, true);
        sendOwnPacket(handler);
        assertEquals("1.88", text(screen, R.id.money_tv)); // 11.88 - 10
        controller.pause().stop().destroy();
    }

    /** What the poller posts for a packet the member sends. */
    private void sendOwnPacket(Handler handler) {
        MsgItem own = new MsgItem(R.layout.item_msg_hb);
        own.setUserId(uid);
        own.setName(UserInfo.getInstance().getNickname());
        own.setHbId("own");
        // Message code 1 carries a packet row, and the member's uid marks it as the member's own
        // packet.
        handler.sendMessage(handler.obtainMessage(1, own));
        // Runs the handler so the row is shown before the assertions.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noLoginInfoClosesTheScreen() throws Exception {
        // Without stored login info the screen closes itself during setup.
        PrefsUtil.removeDefaultPref(app, "loginInfo");
        // The poll count before this screen's poller starts.
        int polls = polls();
        ActivityController<GroupActivity> controller = Robolectric.buildActivity(GroupActivity.class).setup();
        assertTrue(controller.get().isFinishing());
        waitFor(() -> polls() > polls); // the poller runs, so destroying stops it
        controller.pause().stop().destroy();
    }

    /** All four grabs of a packet in one answer: each is shown, then the next packet. */
    @Test
    public void fourGrabsInOneAnswer() throws Exception {
        String room = String.valueOf(uid); // a room of its own: its first packet starts at the first poll
        // Set before the activity is built, so its poller queries this room.
        ReflectionHelpers.setField(UserInfo.getInstance(), "roomId", room);
        ActivityController<GroupActivity> controller = Robolectric.buildActivity(GroupActivity.class).setup();
        RecyclerView list = (RecyclerView) controller.get().findViewById(R.id.group_rv);
        // Waits for the first poll so the room's packet exists before its id is fetched.
        waitFor(() -> StandInServer.requests().stream().anyMatch(r -> r.contains("/New_hbInfo?room_id=" + room + "&")));
        String api = "http://api.example/cgi/api.ashx/";
        String hbid = new JSONObject(HttpUtils.fetchText(api + "New_hbInfo?room_id=" + room)).getJSONObject("fhbinfo").getString("hbid");
        for (int i = 1; i <= 4; i++) {
            // Adds grabs from users 1 to 4, named g1 to g4, through the API, so the next poll
            // returns all four at once.
            HttpUtils.fetchText(api + "user_chb_zhenshi?hbid=" + hbid + "&userid=" + i + "&nickname=g" + i);
        }
        play(() -> type(list, list.getAdapter().getItemCount() - 1) == R.layout.item_msg_next, 3000);
        List<String> rows = rows(list);
        for (int i = 1; i <= 4; i++) {
            // Row 1 is the packet, and rows 2 to 5 hold its grabs in order, each from the packet's
            // sender.
            assertEquals("rob g" + i + " < " + rows.get(1).substring(3), rows.get(i + 1));
        }
        controller.pause().stop().destroy();
    }

    /** Screens closed at once stop their pollers, also one whose thread starts after the close. */
    @Test
    public void closedAtOnceStopsThePoller() throws Exception {
        List<GroupActivity> closed = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            // Each screen is created and destroyed without being started.
            closed.add(Robolectric.buildActivity(GroupActivity.class).create().destroy().get());
        }
        // Gives poller threads that start late time to see the stop.
        Thread.sleep(100);
        Field running = GroupActivity.class.getDeclaredField("running");
        running.setAccessible(true);
        for (GroupActivity activity : closed) {
            // The running flag must be false on every closed screen.
            assertFalse((Boolean) running.get(activity));
        }
    }

    private static int polls() {
        // Every New_hbInfo request in the log counts as one poll.
        return (int) StandInServer.requests().stream().filter(r -> r.contains("/New_hbInfo?")).count();
    }
}
