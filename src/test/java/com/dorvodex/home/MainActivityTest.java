/*
 * Exercises the legacy home screen. It covers the counts read from stored preferences and the
 * guide dialog shown while the accessibility service is off, with the settings and guide screens
 * its buttons lead to. It then checks the toggle once the service is on and the buttons that start
 * other screens. Last comes the tip button the fetched config turns on after a resume.
 */
package com.dorvodex.home;

import android.app.Dialog;
import android.provider.Settings;
import android.view.View;

import com.dorvodex.R;
import com.dorvodex.activity.ContactActivity;
import com.dorvodex.activity.HelpActivity;
import com.dorvodex.activity.HintActivity;
import com.dorvodex.activity.MainActivity;
import com.dorvodex.activity.RecordActivity;
import com.dorvodex.activity.SettingActivity;
import com.dorvodex.activity.ShareActivity;
import com.dorvodex.dialog.HintDialog;
import com.dorvodex.dialog.RewardDialog;
import com.dorvodex.service.QhbReceiver;
import com.dorvodex.util.PrefsUtil;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MainActivityTest extends HomeTestBase {
    // the legacy home's counts, its guide dialog while the service is off, the toggle and its buttons
    @Test
    public void legacyHomeTogglesAndOpensItsScreens() throws Exception {
        // Lets the startup config finish first so its stored values do not land in the middle of
        // the test.
        configLoaded();
        PrefsUtil.putDefaultPref(app(), "hbCount", 7, 0);
        PrefsUtil.putDefaultPref(app(), "hbMoney", 1234, 0);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertEquals("7", text(main, R.id.hb_count_tv));
        // Stored cents again: 1234 shows as 12.34.
        assertEquals("12.34", text(main, R.id.hb_money_tv));
        assertEquals(View.VISIBLE, main.findViewById(R.id.contact_tv).getVisibility());
        // Found among all shown dialogs rather than taken as the latest one, so another dialog
        // shown after it does not hide it.
        HintDialog hint = hintDialog();
        assertTrue(hint.isShowing());
        started();
        hint.findViewById(R.id.open_btn).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started().get(0).getAction());
        // With the service off the main button also opens the accessibility settings, and the
        // guide screen follows within 300 ms of main-looper time.
        main.findViewById(R.id.caishen_iv).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started().get(0).getAction());
        idle(300);
        assertEquals(HintActivity.class.getName(), started().get(0).getComponent().getClassName());

        serviceOn();
        // Once the receiver reports the service on, the guide dialog closes without a click.
        QhbReceiver.notifyEnabledChanged(true);
        assertFalse(hint.isShowing());
        // Each click flips the grab state; idle(0) runs the posted work before the saved value and
        // the state icon are read.
        main.findViewById(R.id.caishen_iv).performClick();
        idle(0);
        assertTrue(settings().isOpenQhb());
        assertTrue(main.findViewById(R.id.state_iv).isSelected());
        main.findViewById(R.id.caishen_iv).performClick();
        idle(0);
        assertFalse(settings().isOpenQhb());
        assertFalse(main.findViewById(R.id.state_iv).isSelected());

        assertEquals(SettingActivity.class.getName(), clickStarts(main, R.id.vip_btn));
        assertEquals(ShareActivity.class.getName(), clickStarts(main, R.id.share_btn));
        assertEquals(HelpActivity.class.getName(), clickStarts(main, R.id.help_btn));
        assertEquals(RecordActivity.class.getName(), clickStarts(main, R.id.record_btn));
        assertEquals(ContactActivity.class.getName(), clickStarts(main, R.id.contact_tv));
        // the update check served "isReward": the tip button shows on the next resume
        waitFor(() -> settings().isRewardVisible());
        // The tip button's visibility is read on resume, so the pause and resume bring it in once
        // the setting is stored.
        controller.pause().resume();
        assertEquals(View.VISIBLE, main.findViewById(R.id.reward_iv).getVisibility());
        main.findViewById(R.id.reward_iv).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof RewardDialog);
    }

    /**
     * Returns the first shown HintDialog and fails the test when none was shown.
     */
    private static HintDialog hintDialog() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof HintDialog) return (HintDialog) dialog;
        }
        throw new AssertionError("no HintDialog shown");
    }
}
