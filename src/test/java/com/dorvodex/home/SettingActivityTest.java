/*
 * Exercises the advanced settings screen. Each switch saves its value and shows it again on
 * reopening. The grab and notification switches send the user to system settings and then a
 * delayed guide. The thank-word and keyword lists hold at most ten entries, saved as JSON arrays.
 * VIP rows open a buying dialog until bought, SVIP unlocks the rest, and the three game spinners
 * keep their choice.
 */
package com.dorvodex.home;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dorvodex.R;
import com.dorvodex.activity.HintActivity;
import com.dorvodex.activity.SettingActivity;
import com.dorvodex.dialog.PayDialog;
import com.dorvodex.service.QhbReceiver;
import com.dorvodex.util.PrefsUtil;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingActivityTest extends HomeTestBase {
    /**
     * The eight on/off rows; the first test's combined check reads one HongbaoSettings getter for
     * each.
     */
    private static final int[] SWITCHES = {R.id.back_chat_rel, R.id.sound_hint_rel, R.id.only_hint_rel,
            R.id.qiang_own_rel, R.id.sender_rel, R.id.money_rel, R.id.thank_rel, R.id.keyword_rel};

    // every switch is saved and shown again when the screen is opened again
    @Test
    public void switchesAreSavedAndShownOnReopening() {
        SettingActivity setting = open(SettingActivity.class);
        assertEquals("高级设置", text(setting, R.id.name_tv));
        // Each switch must start off on a fresh screen, and one click both selects it and saves
        // it.
        for (int id : SWITCHES) {
            assertFalse(setting.findViewById(id).isSelected());
            setting.findViewById(id).performClick();
        }
        assertTrue(settings().isBackChat() && settings().isSoundHint() && settings().isOnlyHint()
                && settings().isQiangOwn() && settings().isAtSender() && settings().isReplyMoney()
                && settings().isCustomThank() && settings().isCustomKeyword());
        SettingActivity again = open(SettingActivity.class);
        for (int id : SWITCHES) assertTrue(again.findViewById(id).isSelected());
        // The two lists show on reopening because their switches were turned on above.
        assertEquals(View.VISIBLE, again.findViewById(R.id.thank_lin).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.keyword_lin).getVisibility());
    }

    // the grab switch: service off opens the settings and the guide, on sends OPEN/CLOSE; the notify switch's guide
    @Test
    public void grabAndNotifySwitches() {
        SettingActivity setting = open(SettingActivity.class);
        started();
        setting.findViewById(R.id.open_qhb_rel).performClick();
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started().get(0).getAction());
        // The guide is posted after the settings screen, so it only appears once 500 ms of
        // main-looper time have run.
        idle(500);
        assertEquals(HintActivity.class.getName(), started().get(0).getComponent().getClassName());
        setting.findViewById(R.id.open_notify_rel).performClick();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, started().get(0).getAction());
        idle(500);
        // The delayed intent for the notification switch carries isNotify set to true.
        assertTrue(started().get(0).getBooleanExtra("isNotify", false));

        // Only the secure setting is written here, with no receiver notice as in
        // MainActivity2Test, and that is enough for the switch to turn grabbing on.
        serviceOn();
        setting.findViewById(R.id.open_qhb_rel).performClick();
        idle(0);
        assertTrue(settings().isOpenQhb());
        assertTrue(setting.findViewById(R.id.open_qhb_rel).isSelected());
        setting.findViewById(R.id.open_qhb_rel).performClick();
        idle(0);
        assertFalse(settings().isOpenQhb());
        List<Intent> broadcasts = shadowOf(app()).getBroadcastIntents();
        assertEquals(QhbReceiver.ACTION_QHB_CLOSE, broadcasts.get(broadcasts.size() - 1).getAction());
    }

    // thank words and keywords: at most 10, edited and deleted, saved; empty ones dropped on reopening
    @Test
    public void thankWordsAndKeywordsAtMostTen() throws Exception {
        // Both features are bought first so their lists can be shown and edited.
        settings().applyToFeatures("thank", true);
        settings().applyToFeatures("keyword", true);
        SettingActivity setting = open(SettingActivity.class);
        checkList(setting, R.id.thank_rel, R.id.thank_lin, R.id.thank_add_btn, "thankWords");
        checkList(setting, R.id.keyword_rel, R.id.keyword_lin, R.id.keyword_add_btn, "keywords");
        SettingActivity again = open(SettingActivity.class);
        // The eight blank entries are dropped on reopening, and again the list shows one child
        // more than the words kept.
        assertEquals(2, ((ViewGroup) again.findViewById(R.id.thank_lin)).getChildCount());
        assertEquals("谢谢老板", ((EditText) ((ViewGroup) again.findViewById(R.id.thank_lin)).getChildAt(0)
                .findViewById(R.id.custom_et)).getText().toString());
        assertEquals("[\"谢谢老板\"]", PrefsUtil.getDefaultPref(app(), "thankWords", 1));
        assertEquals("[\"谢谢老板\"]", PrefsUtil.getDefaultPref(app(), "keywords", 1));
    }

    private void checkList(SettingActivity setting, int rel, int lin, int add, String key) throws Exception {
        setting.findViewById(rel).performClick();
        ViewGroup list = (ViewGroup) setting.findViewById(lin);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The list view holds one child more than the stored words: ten adds give 11 children, and
        // after one delete 10 children match 9 stored words.
        for (int i = 0; i < 10; i++) setting.findViewById(add).performClick();
        assertEquals(11, list.getChildCount());
        // Clears earlier toasts so the limit message can only come from this eleventh add.
        ShadowToast.reset();
        setting.findViewById(add).performClick();
        assertEquals("最多只能添加10条哦！", ShadowToast.getTextOfLatestToast());
        assertEquals(11, list.getChildCount());
        ((EditText) list.getChildAt(0).findViewById(R.id.custom_et)).setText("谢谢老板");
        assertEquals("谢谢老板", new JSONArray((String) PrefsUtil.getDefaultPref(app(), key, 1)).getString(0));
        list.getChildAt(1).findViewById(R.id.del_iv).performClick();
        assertEquals(10, list.getChildCount());
        assertEquals(9, new JSONArray((String) PrefsUtil.getDefaultPref(app(), key, 1)).length());
    }

    // VIP rows: bought rows toggle and keep it, others open PayDialog; SVIP makes them toggle and hides the year row;
    // the thank and keyword sections show once bought; the spinners keep their choice
    @Test
    public void vipRowsSectionsAndSpinners() {
        // best is bought before the screen is built, and the game-row flag lets spinner() find its
        // three rows in the VIP list.
        settings().applyToFeatures("best", true);
        settings().setGameRowsShown(true);
        ActivityController<SettingActivity> controller = Robolectric.buildActivity(SettingActivity.class).setup();
        SettingActivity setting = controller.get();
        View best = row(setting, "手气最佳功能");
        assertTrue(best.isSelected());
        // A bought row toggles off and saves it, so the stored feature is then closed.
        best.performClick();
        assertFalse(best.isSelected());
        assertFalse(settings().findFeatureByKey("best").isOpen());
        View big = row(setting, "抢大包功能");
        // An unbought row opens the buying dialog and stays off.
        big.performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof PayDialog);
        assertFalse(big.isSelected());
        ShadowDialog.getLatestDialog().dismiss();
        row(setting, "SVIP功能").performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof PayDialog);
        ShadowDialog.getLatestDialog().dismiss();
        assertEquals(View.GONE, setting.findViewById(R.id.thank).getVisibility());
        assertEquals(View.GONE, setting.findViewById(R.id.keyword).getVisibility());

        settings().applyToFeatures("svip", true);
        // The pause and resume make the screen read the SVIP purchase: the year row hides, both
        // sections show, and the big-bag row turns on without its own purchase.
        controller.pause().resume();
        assertEquals(View.GONE, row(setting, "年费VIP").getVisibility());
        assertEquals(View.VISIBLE, setting.findViewById(R.id.thank).getVisibility());
        assertEquals(View.VISIBLE, setting.findViewById(R.id.keyword).getVisibility());
        assertTrue(big.isSelected());
        big.performClick();
        assertFalse(big.isSelected());
        ShadowToast.reset();
        // An owned SVIP row only gives a toast, and the reset() above keeps an older toast from
        // matching.
        row(setting, "SVIP功能").performClick();
        assertEquals("您已经开通了此项VIP功能！", ShadowToast.getTextOfLatestToast());

        // Sets the three spinners to positions 2, 3 and 4; e.g. the thunder spinner goes to 2.
        for (int i = 0; i < 3; i++) spinner(setting, i).setSelection(i + 2);
        // Spinner selections reach their listeners through the main looper, so 100 ms are run
        // before the saved indexes are read.
        idle(100);
        assertEquals(2, settings().getThunderIndex());
        assertEquals(3, settings().getTailIndex());
        assertEquals(4, settings().getCowIndex());
        SettingActivity again = open(SettingActivity.class);
        for (int i = 0; i < 3; i++) assertEquals(i + 2, spinner(again, i).getSelectedItemPosition());
    }

    private static Spinner spinner(SettingActivity setting, int i) {
        // rows and spinners are parallel by index: row i's name and the id of the spinner inside
        // that row.
        String[] rows = {"扫雷埋雷专区", "尾号控制专区", "牛牛专区"};
        int[] spinners = {R.id.select_thunder_sp, R.id.select_num_sp, R.id.select_cow_sp};
        return (Spinner) row(setting, rows[i]).findViewById(spinners[i]);
    }

    /**
     * Finds a VIP row by the text of its own name_tv and fails the test when no row has that name.
     */
    private static View row(SettingActivity setting, String name) {
        ViewGroup rows = (ViewGroup) setting.findViewById(R.id.vip_lin);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView nameView = (TextView) rows.getChildAt(i).findViewById(R.id.name_tv);
            if (name.equals(nameView.getText().toString())) return rows.getChildAt(i);
        }
        throw new AssertionError("no row " + name);
    }
}
