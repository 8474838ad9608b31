/*
 * Exercises the launcher home screen. It covers the counts read from stored preferences, a user id
 * kept across openings, and the buttons with the screens they start. Until the service is on, the
 * grab toggle sends the user to the accessibility settings and then a delayed guide. Feature tiles
 * are gated by a buying dialog, and the fetched config turns on extra pages and floating buttons.
 * Most checks drain started() before a click so that only that click's intents are counted.
 */
package com.dorvodex.home;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.dorvodex.R;
import com.dorvodex.activity.ContactActivity;
import com.dorvodex.activity.HelpActivity;
import com.dorvodex.activity.HintActivity;
import com.dorvodex.activity.MainActivity2;
import com.dorvodex.activity.RecordActivity;
import com.dorvodex.activity.SettingActivity;
import com.dorvodex.activity.WebViewActivity;
import com.dorvodex.dialog.LotteryDialog;
import com.dorvodex.dialog.MainPayDialog;
import com.dorvodex.dialog.RewardDialog;
import com.dorvodex.service.QhbReceiver;
import com.dorvodex.share.ShareSelectActivity;
import com.dorvodex.util.PrefsUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivity2Test extends HomeTestBase {
    // the launcher shows the counts, a user id made once, the news line and the first-run hint; its buttons
    @Test
    public void homeShowsCountsAndOpensItsScreens() {
        PrefsUtil.putDefaultPref(app(), "hbCount", 3, 0);
        // hbMoney is kept as a whole number of cents: 250 is shown as 2.5.
        PrefsUtil.putDefaultPref(app(), "hbMoney", 250, 0);
        MainActivity2 home = open(MainActivity2.class);
        assertEquals("3", text(home, R.id.hb_count_tv));
        assertEquals("2.5", text(home, R.id.hb_money_tv));
        assertEquals("开启抢红包", text(home, R.id.open_btn));
        assertTrue(text(home, R.id.horn_tv).contains("秒前用户"));
        // Kept to compare with a second opening, which must show the same id rather than make a
        // new one.
        String userId = text(home, R.id.userid_tv);
        assertTrue(userId.startsWith("用户ID：101"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.hint_rel).getVisibility());
        home.findViewById(R.id.hint_ok_iv).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.hint_rel).getVisibility());

        // clickStarts drains earlier intents itself, so each line sees only the screen its own
        // click started; more_lin and horn_tv both lead to the settings.
        assertEquals(HelpActivity.class.getName(), clickStarts(home, R.id.help_btn));
        assertEquals(RecordActivity.class.getName(), clickStarts(home, R.id.record_btn));
        assertEquals(ContactActivity.class.getName(), clickStarts(home, R.id.contact_tv));
        assertEquals(SettingActivity.class.getName(), clickStarts(home, R.id.more_lin));
        assertEquals(SettingActivity.class.getName(), clickStarts(home, R.id.horn_tv));

        // A new instance reads what the first one stored: the same user id, and the first-run hint
        // stays gone once dismissed.
        MainActivity2 again = open(MainActivity2.class);
        assertEquals(userId, text(again, R.id.userid_tv));
        assertEquals(View.GONE, again.findViewById(R.id.hint_rel).getVisibility());
    }

    // service off: accessibility settings, then the guide; service on: OPEN/CLOSE and the state shown
    @Test
    public void grabToggleFollowsTheService() throws Exception {
        // The controller is kept so this same screen can be paused and resumed after the service
        // changes.
        ActivityController<MainActivity2> controller = Robolectric.buildActivity(MainActivity2.class).setup();
        MainActivity2 home = controller.get();
        started();
        home.findViewById(R.id.open_btn).performClick();
        // With the service off the click opens the system accessibility settings; the guide comes
        // after a delay on the main looper, which idle(500) lets run.
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started().get(0).getAction());
        idle(500);
        assertEquals(HintActivity.class.getName(), started().get(0).getComponent().getClassName());

        // the service connects while the settings are shown; back on the home screen it offers the share
        serviceOn();
        // The stored setting and the receiver's change notice are both given before the resume, so
        // the screen sees the service as on.
        QhbReceiver.notifyEnabledChanged(true);
        controller.pause().resume();
        // classes() is used because the started intents can include action-only ones with no
        // component.
        assertTrue(classes(started()).contains(ShareSelectActivity.class.getName()));

        home.findViewById(R.id.iv_home_qiang).performClick();
        // idle(0) runs the work the click posted for the current moment, so the saved state, label
        // and icon are read after it.
        idle(0);
        assertTrue(settings().isOpenQhb());
        assertEquals("关闭抢红包", text(home, R.id.open_btn));
        assertTrue(home.findViewById(R.id.state_iv).isSelected());
        home.findViewById(R.id.open_btn).performClick();
        idle(0);
        assertFalse(settings().isOpenQhb());
        assertEquals("开启抢红包", text(home, R.id.open_btn));
        assertFalse(home.findViewById(R.id.state_iv).isSelected());
        List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
        // The two clicks must send OPEN and then CLOSE, in that order, as the last two broadcasts.
        assertEquals(QhbReceiver.ACTION_QHB_CLOSE, broadcasts.get(broadcasts.size() - 1).getAction());
        assertEquals(QhbReceiver.ACTION_QHB_OPEN, broadcasts.get(broadcasts.size() - 2).getAction());
    }

    // a feature tile opens the buying dialog until its feature is bought, then the settings
    @Test
    public void tileOpensPayDialogUntilBought() {
        MainActivity2 home = open(MainActivity2.class);
        // tiles and keys are parallel by index; each key is the feature its tile depends on.
        int[] tiles = {R.id.best_lin, R.id.mystery_lin, R.id.share_lin, R.id.min_lin, R.id.speedup_lin,
                R.id.big_lin, R.id.svip_lin};
        String[] keys = {"best", "thunder", "tail", "min", "speedup", "big", "svip"};
        for (int i = 0; i < tiles.length; i++) {
            // Drained here rather than by clickStarts because the next checks need this click to
            // start nothing.
            started();
            home.findViewById(tiles[i]).performClick();
            assertTrue(keys[i], ShadowDialog.getLatestDialog() instanceof MainPayDialog);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            assertTrue(started().isEmpty());
            ShadowDialog.getLatestDialog().dismiss();
            // Marks the feature bought, after which the same tile goes straight to the settings;
            // the key is the failure message, so a failing tile is named.
            settings().applyToFeatures(keys[i], true);
            assertEquals(keys[i], SettingActivity.class.getName(), clickStarts(home, tiles[i]));
        }
    }

    // the configured record page, the "抓娃娃" page, the tip and lottery floaters and the close button
    @Test
    public void configuredPagesAndFloaters() throws Exception {
        // Waits for the fetched config first so it cannot overwrite the two pages stored next.
        configLoaded();
        PrefsUtil.putDefaultPref(app(), "customTitle", "http://game.example/duobao.html", 1);
        PrefsUtil.putDefaultPref(app(), "customContent", "http://game.example/wawa.html", 1);
        ActivityController<MainActivity2> controller = Robolectric.buildActivity(MainActivity2.class).setup();
        MainActivity2 home = controller.get();
        waitFor(() -> (Boolean) PrefsUtil.getDefaultPref(app(), "thankEnabled", 2)); // the screen's update check
        controller.pause().resume(); // back on the screen, it shows update.json's tip and lottery floaters
        // A configured record page renames the record button and sends it to a WebViewActivity
        // with that page as the url extra.
        assertEquals("红包夺宝", text(home, R.id.record_btn));
        started();
        home.findViewById(R.id.record_btn).performClick();
        Intent page = started().get(0);
        assertEquals(WebViewActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("http://game.example/duobao.html", page.getStringExtra("url"));
        assertEquals(View.VISIBLE, home.findViewById(R.id.baby_iv).getVisibility());
        // With the second page stored, the baby button is shown and opens that page with a name
        // extra.
        home.findViewById(R.id.baby_iv).performClick();
        page = started().get(0);
        assertEquals("抓娃娃", page.getStringExtra("name"));
        assertEquals("http://game.example/wawa.html", page.getStringExtra("url"));

        assertEquals(View.VISIBLE, home.findViewById(R.id.reward_iv).getVisibility());
        home.findViewById(R.id.reward_iv).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof RewardDialog);
        ShadowDialog.getLatestDialog().dismiss();

        assertEquals(View.VISIBLE, home.findViewById(R.id.small_iv).getVisibility());
        home.findViewById(R.id.small_iv).performClick();
        LotteryDialog lottery = (LotteryDialog) ShadowDialog.getLatestDialog();
        lottery.findViewById(R.id.download_tv).performClick();
        assertEquals("开始下载...", ShadowToast.getTextOfLatestToast());
        final List<Intent> installs = new ArrayList<>();
        // addAll returns true once any intent was added, so this polls until the download click
        // has led to a started screen, keeping every intent seen.
        waitFor(() -> installs.addAll(started()));
        assertEquals("application/vnd.android.package-archive", installs.get(0).getType());
        assertTrue(installs.get(0).getData().getPath().endsWith("/lottery.apk"));

        // The close button hides the lottery floater together with itself.
        home.findViewById(R.id.close_iv).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.small_iv).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.close_iv).getVisibility());
    }

    /**
     * Collects class names only from intents that name a component, so action-only intents such as
     * the settings ones are skipped instead of failing on a null component.
     */
    private static List<String> classes(List<Intent> intents) {
        List<String> names = new ArrayList<>();
        for (Intent intent : intents) {
            if (intent.getComponent() != null) names.add(intent.getComponent().getClassName());
        }
        return names;
    }
}
