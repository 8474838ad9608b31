/*
 * Two Robolectric tests cover the cash-out screen. One submits ten withdrawals to the server and
 * then pages through the resulting record list. The other runs each local check and shows that
 * none of them sends a request. Both seed the held money in the "redconfig"/"redmoney" float. The
 * first also waits until UserInfo holds the uid the server registered for this install's open id,
 * so requests carry that user. The helpers read a RecyclerView row by position and search
 * StandInServer's request log by substring: last searches from the end for the latest match, count
 * counts every match.
 */
package com.dorvodex.hbplay;

import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.common.lib.prefs.ConfigPrefs;
import com.dorvodex.R;
import com.dorvodex.group.model.UserInfo;
import com.dorvodex.util.CommonUtil;
import com.dorvodex.util.HttpUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CashActivityTest extends HbplayTestBase {
    @Test
    public void withdrawalsGoToTheServerAndListInPages() throws Exception {
        // 1000 held covers ten withdrawals of 60.
        ConfigPrefs.putFloat(app(), "redconfig", "redmoney", 1000f);
        // the server knows this install by its open id; wait until the app holds the same user
        String openId = CommonUtil.getOpenId(app());
        // Registering the same open id returns the uid the server already has for this install.
        final int uid = new JSONObject(HttpUtils.fetchText("http://member.service.example/cgi/api.ashx/member/register?openid="
                + openId)).getJSONObject("content").getInt("uid");
        waitFor(() -> UserInfo.getInstance().getUid() == uid);

        GrabMainActivity grab = Robolectric.setupActivity(GrabMainActivity.class);
        click(grab, R.id.red_cash_tv);
        final CashActivity cash = follow(grab, CashActivity.class).get();
        assertEquals("1000.0元", text(cash, R.id.money_tv));
        ((EditText) cash.findViewById(R.id.cash_money_ed)).setText("60");
        ((EditText) cash.findViewById(R.id.recharge_phone_ed)).setText("13800138000");
        for (int i = 1; i <= 10; i++) { // a page and one more row with the sign-up reward
            click(cash, R.id.cash_ok_tv);
            final int shown = i;
            // Each submit answers asynchronously. Waiting for the i-th toast keeps the submits one
            // at a time.
            waitFor(() -> ShadowToast.shownToastCount() == shown);
            assertEquals("您的提现申请已提交，请耐心等待到账！", ShadowToast.getTextOfLatestToast());
        }
        assertEquals(400f, money(), 0f); // each one takes its 60 from the balance
        assertEquals("400.0元", text(cash, R.id.money_tv));
        String sent = last(StandInServer.requests(), "insert_userTiXian");
        // The amount goes out as nickname and the phone number as alipay_login.
        assertTrue(sent, sent.startsWith("GET https://service.example/") && sent.contains("userid=" + uid)
                && sent.contains("alipay_login=13800138000") && sent.contains("nickname=60"));

        click(cash, R.id.daybook_tv);
        HbplayDaybookActivity daybook = follow(cash, HbplayDaybookActivity.class).get();
        final RecyclerView list = (RecyclerView) daybook.findViewById(R.id.daybook_rv);
        waitFor(() -> list.getAdapter().getItemCount() == 11 && row(list, 0) != null); // 10 rows and the footer
        assertEquals("充值金额：60元", ((TextView) row(list, 0).findViewById(R.id.type_tv)).getText().toString());
        assertEquals("充值号码：13800138000", ((TextView) row(list, 0).findViewById(R.id.name_tv)).getText().toString());
        assertEquals("等待充值", ((TextView) row(list, 0).findViewById(R.id.state_tv)).getText().toString());
        String page = last(StandInServer.requests(), "user_czRecord");
        // The list's first load asks for page 1.
        assertTrue(page, page.startsWith("GET https://api.example/") && page.contains("page=1"));

        // Scrolling to the footer at position 10 triggers the request for page 2.
        list.scrollToPosition(10);
        waitFor(() -> last(StandInServer.requests(), "user_czRecord").contains("page=2")
                && row(list, 10) != null && row(list, 10).findViewById(R.id.state_tv) != null);
        assertEquals(11, list.getAdapter().getItemCount()); // no footer after a short page
        // The eleventh row, loaded from page 2, shows a completed record.
        assertEquals("充值成功", ((TextView) row(list, 10).findViewById(R.id.state_tv)).getText().toString());

        // pulled to refresh, then scrolled before page 1 answers
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(daybook.findViewById(R.id.daybook_srl),
                "mListener")).onRefresh();
        // Scrolling while page 1 reloads must not leave extra or missing rows.
        list.scrollBy(0, -300);
        // The list settles at 11 again, so the refresh replaced the rows rather than adding to
        // them.
        waitFor(() -> list.getAdapter().getItemCount() == 11 && row(list, 0) != null);
    }

    @Test
    public void eachCheckStopsTheWithdrawal() {
        ConfigPrefs.putFloat(app(), "redconfig", "redmoney", 100f);
        CashActivity cash = Robolectric.setupActivity(CashActivity.class);
        EditText amount = (EditText) cash.findViewById(R.id.cash_money_ed);
        EditText phone = (EditText) cash.findViewById(R.id.recharge_phone_ed);
        View amountTip = cash.findViewById(R.id.sign_ts1_tv);
        View phoneTip = cash.findViewById(R.id.sign_ts2_tv);
        // Earlier requests are counted first, so the final check sees only what this test sent.
        int sent = count(StandInServer.requests(), "insert_userTiXian");

        amount.setText("5"); // the field keeps a multiple of ten
        assertEquals("50", amount.getText().toString());
        amount.setText("123456"); // a full field has no room for the zero
        assertEquals("123456", amount.getText().toString());
        // "11" becomes 110, which is over the 100 held.
        amount.setText("11");
        phone.setText("13800138000");
        click(cash, R.id.cash_ok_tv);
        assertEquals(View.VISIBLE, amountTip.getVisibility()); // 110 is over the 100 held
        assertEquals(View.INVISIBLE, phoneTip.getVisibility());

        // "4" becomes 40, under the lowest amount of 50.
        amount.setText("4");
        click(cash, R.id.cash_ok_tv);
        assertEquals("兑现金额最低50元", ShadowToast.getTextOfLatestToast());
        // The amount tip is hidden again once the amount fails the minimum instead.
        assertEquals(View.INVISIBLE, amountTip.getVisibility());
        amount.setText(""); // nothing entered is under the lowest amount too
        click(cash, R.id.cash_ok_tv);
        // The empty amount produced the second toast, the same minimum warning.
        assertEquals(2, ShadowToast.shownToastCount());

        // "5" becomes 50, which passes both amount checks, so only the phone can fail.
        amount.setText("5");
        // One number has ten digits and the other starts with 12. Both must be rejected.
        for (String bad : new String[]{"1380013800", "12800138000"}) {
            phone.setText(bad);
            // The tip is reset each round, so its visibility proves that this number was rejected.
            phoneTip.setVisibility(View.INVISIBLE);
            click(cash, R.id.cash_ok_tv);
            assertEquals(bad, View.VISIBLE, phoneTip.getVisibility());
        }
        assertEquals(sent, count(StandInServer.requests(), "insert_userTiXian"));
        // No new toast either: a bad phone number shows only the tip.
        assertEquals(2, ShadowToast.shownToastCount());
    }

    private static View row(RecyclerView list, int position) {
        // Returns null for a position not laid out on screen, which is why callers wait for it.
        return list.getLayoutManager().findViewByPosition(position);
    }

    private static String last(List<String> requests, String name) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).contains(name)) return requests.get(i);
        }
        // An empty string when nothing matches lets callers use contains without a null check.
        return "";
    }

    private static int count(List<String> requests, String name) {
        int n = 0;
        for (String request : requests) {
            if (request.contains(name)) n++;
        }
        return n;
    }
}
