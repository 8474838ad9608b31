/*
 * Drives DaybookActivity, the member's balance history list, together with its detail screen and
 * the rookie and explain screens. history() creates records by calling the API directly, and the
 * registration reward adds one more row at the end. Rows are read through row(), which scrolls and
 * lays out the list so the adapter binds them. pagingAndRefresh checks through the server's
 * request log that each page is asked for exactly once, and it starts a pull-to-refresh with raw
 * touch events.
 */
package com.dorvodex.group;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.dorvodex.R;
import com.dorvodex.group.activity.DaybookActivity;
import com.dorvodex.group.activity.DaybookDetailsActivity;
import com.dorvodex.group.activity.ExplainActivity;
import com.dorvodex.group.activity.RookieActivity;
import com.dorvodex.group.activity.WxQrActivity;
import com.dorvodex.util.HttpUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DaybookTest extends GroupTestBase {

    /** The member's history on the server, newest first after the registration reward. */
    private void history(String... records) {
        for (String record : records) {
            // Issuing the GET creates the record, and the response is ignored. Every capital "U"
            // in a record is replaced by the member id, not just the placeholder.
            HttpUtils.fetchText("http://api.example/cgi/api.ashx/" + record.replace("U", String.valueOf(uid)));
        }
    }

    private static RecyclerView list(DaybookActivity daybook) {
        return (RecyclerView) daybook.findViewById(R.id.daybook_rv);
    }

    private DaybookDetailsActivity details(DaybookActivity daybook, int position) {
        // Opens the detail screen with the intent the row click started, so its data comes from
        // the list.
        row(list(daybook), position).performClick();
        Intent intent = shadowOf(daybook).getNextStartedActivity();
        return Robolectric.buildActivity(DaybookDetailsActivity.class, intent).setup().get();
    }

    @Test
    public void recordsDetailsRookieAndExplain() throws Exception {
        history("update_memberBalance?uid=U&name=充值&money=10&orderno=CZ1",
                "insert_userTiXian?userid=U&money=3&orderno=TX1&TiXianType=alipay");
        DaybookActivity daybook = Robolectric.buildActivity(DaybookActivity.class).setup().get();
        // Two records plus the reward make three rows.
        waitFor(() -> list(daybook).getAdapter().getItemCount() == 3); // a short page: no load-more row
        // Newest first: the withdrawal is at position 0, showing its state and hiding its money.
        View tx = row(list(daybook), 0);
        assertEquals("提现", text(tx, R.id.name_tv));
        assertEquals(View.VISIBLE, tx.findViewById(R.id.state_tv).getVisibility());
        assertEquals(View.GONE, tx.findViewById(R.id.money_lin).getVisibility());
        // Amounts are shown as floats with a sign, so 10 becomes "+10.0".
        assertEquals("充值 +10.0", text(row(list(daybook), 1), R.id.name_tv) + " " + text(row(list(daybook), 1), R.id.money_tv));
        assertEquals("新用户登录奖励 +1.88", text(row(list(daybook), 2), R.id.name_tv) + " " + text(row(list(daybook), 2), R.id.money_tv));

        View screen = details(daybook, 0).getWindow().getDecorView();
        // The withdrawal's detail joins title, amount, channel, waiting state and order number.
        assertEquals("提现记录 3.0元 支付宝账号 等待审核 TX1", text(screen, R.id.title_tv) + " " + text(screen, R.id.money_tv) + " "
                + text(screen, R.id.withdraw_tv) + " " + text(screen, R.id.state_tv) + " " + text(screen, R.id.order_tv));
        // The time is in yyyy-MM-dd HH:mm:ss form.
        assertTrue(text(screen, R.id.time_tv).matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        screen = details(daybook, 1).getWindow().getDecorView();
        assertEquals("充值记录 10.0元", text(screen, R.id.title_tv) + " " + text(screen, R.id.money_tv));
        // A recharge's detail hides the withdrawal channel row.
        assertEquals(View.GONE, screen.findViewById(R.id.withdraw_lin).getVisibility());
        assertEquals("奖励记录", text(details(daybook, 2).getWindow().getDecorView(), R.id.title_tv));

        // the newcomer's way to a QR code: WeChat's launcher
        WxQrActivity wxQr = Robolectric.buildActivity(WxQrActivity.class).setup().get();
        wxQr.findViewById(R.id.rookie_btn).performClick();
        RookieActivity rookie = Robolectric.buildActivity(RookieActivity.class, shadowOf(wxQr).getNextStartedActivity())
                .setup().get();
        rookie.findViewById(R.id.rookie_ly).performClick();
        // The rookie screen's tap starts WeChat's LauncherUI component.
        assertEquals("com.tencent.mm/.ui.LauncherUI",
                shadowOf(rookie).getNextStartedActivity().getComponent().flattenToShortString());

        ExplainActivity explain = Robolectric.buildActivity(ExplainActivity.class).setup().get();
        explain.findViewById(R.id.explain_ok_tv).performClick();
        // The OK tap finishes the explain screen.
        assertTrue(explain.isFinishing());
    }

    /** Pages of 10: a full page keeps the load-more row, whose showing loads the next; refresh starts again. */
    @Test
    public void pagingAndRefresh() throws Exception {
        // Twenty-two recharges plus the reward make 23 records, which load as pages of 10, 10 and
        // 3.
        for (int i = 1; i <= 22; i++) {
            history("update_memberBalance?uid=U&name=充值&money=" + i + "&orderno=CZ" + i);
        }
        DaybookActivity daybook = Robolectric.buildActivity(DaybookActivity.class).setup().get();
        RecyclerView list = list(daybook);
        // Ten records plus the load-more row make 11 items.
        waitFor(() -> list.getAdapter().getItemCount() == 11);
        network(false); // shown with the network down, it loads nothing; shown again, it asks for page 2 again
        // Binding position 10 shows the load-more row, which starts loading page 2.
        row(list, 10);
        // A failed load shows the network error toast, and the list keeps its 11 items.
        waitFor(() -> "网络异常！".equals(ShadowToast.getTextOfLatestToast()));
        network(true);
        // Rebinding position 10 shows the load-more row again.
        list.getAdapter().notifyItemChanged(10);
        assertTrue(row(list, 10).findViewById(R.id.more_lin) != null); // shown, it loads page 2
        // Twenty records plus the load-more row make 21 items.
        waitFor(() -> list.getAdapter().getItemCount() == 21);
        // Newest first, so position 9 holds the tenth-newest recharge: 22 - 9 = 13.
        assertEquals("+13.0", text(row(list, 9), R.id.money_tv));
        row(list, 20);
        // Page 3 holds recharges 2 and 1 and the reward.
        waitFor(() -> list.getAdapter().getItemCount() == 23); // 3 more, and no load-more row
        assertEquals("+1.88", text(row(list, 22), R.id.money_tv));
        for (int page = 1; page <= 3; page++) {
            // The trailing '&' keeps "page=1" from also matching a longer page number. Exactly one
            // request per page means the attempt made with the network down never reached the
            // server.
            String query = "/user_czRecord?userid=" + uid + "&page=" + page + "&size=10&";
            assertEquals(1, StandInServer.requests().stream().filter(r -> r.contains(query)).count());
        }

        // pulled down at the top: page 1 again
        list.scrollToPosition(0);
        // Lets the scroll settle so the list is at the top before the pull.
        idleFor(100);
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) daybook.findViewById(R.id.daybook_srl);
        long now = SystemClock.uptimeMillis();
        // The gesture goes down at y=10 and moves in 40-pixel steps to 1000, far enough to trigger
        // a refresh.
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 1000; y += 40) {
            refresh.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        refresh.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 100, 1000, 0));
        assertTrue(refresh.isRefreshing());
        // Runs the spinner's animation.
        idleFor(500);
        // the spinner's animation is over: the host's animation runner skips View.onAnimationEnd, which reports it
        ReflectionHelpers.callInstanceMethod(refresh.getChildAt(refresh.getChildAt(0) == list ? 1 : 0), "onAnimationEnd");
        list.scrollBy(0, 100); // before the reload's answer
        // The refresh replaces the list with page 1 and its load-more row.
        waitFor(() -> list.getAdapter().getItemCount() == 11);
        // Page 1 has been asked for twice: the first load and the refresh.
        assertEquals(2, StandInServer.requests().stream()
                .filter(r -> r.contains("/user_czRecord?userid=" + uid + "&page=1&")).count());
        // The top row is again the newest recharge.
        assertEquals("+22.0", text(row(list, 0), R.id.money_tv));

        // pulled again once page 2's answer is in but not yet shown: that answer is dropped
        row(list, 10);
        while (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(10);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        // Only the refreshed page 1 is shown; the dropped page-2 answer added nothing.
        waitFor(() -> list.getAdapter().getItemCount() == 11);
        assertEquals("+22.0", text(row(list, 0), R.id.money_tv));
    }
}
