package com.dorvodex;

import android.app.Application;
import android.os.Looper;
import android.os.SystemClock;

import com.dorvodex.group.model.UserInfo;
import com.dorvodex.util.CommonUtil;
import com.dorvodex.util.HttpUtils;
import com.dorvodex.util.PrefsUtil;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

import standin.StandInServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in server before the app starts in its host, and waits for the app's background work. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public abstract class AppTestBase {
    @BeforeClass
    public static void startServer() {
        // Runs once per test class, before the test's Application and its start-up requests exist.
        StandInServer.start();
    }

    /** Runs the main looper until the condition holds (the app's HTTP calls answer on worker threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // The limit is 10 s of real time. The looper is idled before every check, so answers
        // posted from worker threads have run before the condition is read.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /** Runs the main looper in step with real time (the game and the poller's sleeps are real time) until cond. */
    public static void play(Callable<Boolean> cond, long maxMillis) throws Exception {
        // The limit and the pacing are in real time, and the condition is checked before each
        // step.
        long start = System.currentTimeMillis();
        long clock = SystemClock.uptimeMillis();
        while (!cond.call()) {
            if (System.currentTimeMillis() - start > maxMillis) fail("not reached in " + maxMillis + " ms");
            Thread.sleep(20);
            // This is how far the looper's clock trails real time. For example, with clock 1000
            // and start taken at uptime 1000, after 50 ms of real time with uptime still 1000:
            // 1000 + 50 - 1000 = 50 ms to idle. The max(0, ...) keeps a clock that is already
            // ahead from being moved back.
            long behind = clock + System.currentTimeMillis() - start - SystemClock.uptimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, behind)));
        }
    }

    /**
     * Waits for the member that QhbApplication registered at the app's start (the server finds or makes the member
     * by this run's openid), then stores the loginInfo the sign-in service would store (sign-in is not rebuilt).
     */
    public static int signInRegisteredMember(Application app) throws Exception {
        // This is the same openid the app used, so the server finds the app's member rather than
        // making a new one.
        String register = "http://member.service.example/cgi/api.ashx/member/register?face=&nickname=hb&openid="
                + CommonUtil.getOpenId(app) + "&logintype=autohb";
        JSONObject member = new JSONObject(HttpUtils.fetchText(register)).getJSONObject("content");
        int uid = member.getInt("uid");
        // read, never made here: a first getInstance() on this thread, while the app's answer fills the one it makes,
        // could leave two; until fromJson's last field, an earlier test's member may show
        Field instance = UserInfo.class.getDeclaredField("instance");
        instance.setAccessible(true);
        waitFor(() -> {
            UserInfo user = (UserInfo) instance.get(null);
            // A matching uid alone could be a half-filled object. Balance, withdraw count and room
            // id must also match the served member. The balance is compared as a float because
            // getDouble gives a double.
            return user != null && user.getUid() == uid && user.getBalance() == (float) member.getDouble("balance")
                    && user.getWithdrawCount() == member.getInt("TiXianCount") && member.getString("room_id").equals(user.getRoomId());
        });
        // Type 1 stores a string; only the uid is written.
        PrefsUtil.putDefaultPref(app, "loginInfo", "{\"uid\":" + uid + "}", 1);
        return uid;
    }
}
