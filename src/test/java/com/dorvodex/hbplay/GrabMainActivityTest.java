/*
 * Drives the bean game's main screen under Robolectric. A first visit seeds the beans and shows
 * the stored money, the round countdown and the pool from QhbApplication's static fields. Four
 * seconds of main-looper time then advance the countdown. Choosing a bag size and tapping the bag
 * starts OpenRedBagActivity for a result, with that size as its type extra.
 */
package com.dorvodex.hbplay;

import android.widget.CheckBox;

import com.common.lib.prefs.ConfigPrefs;
import com.dorvodex.R;
import com.dorvodex.activity.QhbApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GrabMainActivityTest extends HbplayTestBase {
    @Test
    public void firstVisitGivesBeansTheRoundTicksAndTheChosenBagOpens() {
        ConfigPrefs.putFloat(app(), "redconfig", "redmoney", 12.5f);
        // 125 seconds shows as 02:05 (2 × 60 + 5); after the four idle seconds below it is 121,
        // shown as 02:01.
        QhbApplication.countdown = 125;
        QhbApplication.poolMoney = 500;
        GrabMainActivity grab = Robolectric.setupActivity(GrabMainActivity.class);
        assertEquals("5000", text(grab, R.id.gold_count_tv));
        assertEquals(5000, beans());
        assertEquals("12.5元", text(grab, R.id.red_money_tv));
        assertEquals("倒计时：02:05", text(grab, R.id.time_keep_tv));
        assertEquals("红包剩余：500.0元", text(grab, R.id.red_count_tv));

        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("倒计时：02:01", text(grab, R.id.time_keep_tv));
        // The pool label only has to differ from its start value, so the test fixes no rate at
        // which the pool changes per tick.
        assertNotEquals("红包剩余：500.0元", text(grab, R.id.red_count_tv));

        // beans spent to nothing are not given again on a later visit
        ConfigPrefs.putInt(app(), "redconfig", "goldbeans", 0);
        grab = Robolectric.setupActivity(GrabMainActivity.class);
        assertEquals("0", text(grab, R.id.gold_count_tv));

        // The size boxes act as a single choice: checking the 5000 box leaves the 500 box
        // unchecked.
        click(grab, R.id.five_thousand_tv);
        assertTrue(((CheckBox) grab.findViewById(R.id.five_thousand_tv)).isChecked());
        assertFalse(((CheckBox) grab.findViewById(R.id.five_hundred_tv)).isChecked());
        click(grab, R.id.red_bag_iv);
        ShadowActivity.IntentForResult bag = shadowOf(grab).getNextStartedActivityForResult();
        assertEquals(OpenRedBagActivity.class.getName(), bag.intent.getComponent().getClassName());
        // The 5000 size is sent as type 2, the same index whose cost is 5000 beans in
        // OpenRedBagActivityTest.
        assertEquals(2, bag.intent.getIntExtra("type", -1));
    }
}
