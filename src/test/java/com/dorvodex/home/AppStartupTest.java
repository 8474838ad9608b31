/*
 * Checks what starting the app has already done before each test. QhbApplication is initialized
 * and the remote config is stored. A registration request carrying the stored openId reached the
 * server, and its reply filled the UserInfo singleton. The countdown ticks on the main looper. A
 * second test shows that a stored pay order makes PayResultManager.init reopen the pay-query
 * screen.
 */
package com.dorvodex.home;

import android.content.Intent;

import com.dorvodex.activity.QhbApplication;
import com.dorvodex.group.model.UserInfo;
import com.dorvodex.pay.PayQueryActivity;
import com.dorvodex.pay.PayResultManager;
import com.dorvodex.util.PrefsUtil;

import org.junit.Test;

import java.util.List;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AppStartupTest extends HomeTestBase {
    // the host made QhbApplication; it fetched the config, registered the member and started the countdown
    @Test
    public void appStartFetchesConfigRegistersAndCountsDown() throws Exception {
        assertTrue(app() instanceof QhbApplication);
        assertTrue(QhbApplication.initialized);
        configLoaded();
        assertEquals("qhb_kefu", settings().getWechatId());
        // The last argument of getDefaultPref matches the stored type at each use in these tests:
        // 0 with ints, 1 with strings, 2 with the boolean.
        String openId = (String) PrefsUtil.getDefaultPref(app(), "openId", 1);
        // Registration may not have finished when the test begins, so the recorded requests are
        // polled instead of read once.
        waitFor(() -> StandInServer.requests().toString().contains("openid=" + openId));
        waitFor(() -> UserInfo.getInstance().getBalance() == 1.88f && "hb".equals(UserInfo.getInstance().getNickname()));
        assertTrue(UserInfo.getInstance().getUid() >= 10001);
        // no unconfirmed order stored: no pay-result screen
        assertTrue(started().isEmpty());
        int countdown = QhbApplication.countdown;
        idle(1000);
        // One second of main-looper time takes exactly one off the countdown, e.g. 125 becomes
        // 124.
        assertEquals(countdown - 1, QhbApplication.countdown);
    }

    // PayResultManager.init, as the app start calls it: a stored order re-opens the pay-result screen
    @Test
    public void storedOrderReopensPayResult() {
        PrefsUtil.putDefaultPref(app(), "queryUrl", "http://pay.example/cgi/pay.ashx/query?orderNo=1", 1);
        PrefsUtil.putDefaultPref(app(), "orderNo", "1", 1);
        // The query URL and order number are stored before init is called, and that call alone
        // must start the one pay-query screen.
        PayResultManager.getInstance().init(app());
        List<Intent> intents = started();
        assertEquals(1, intents.size());
        assertEquals(PayQueryActivity.class.getName(), intents.get(0).getComponent().getClassName());
        assertEquals("A007", intents.get(0).getStringExtra("resultCode"));
    }
}
