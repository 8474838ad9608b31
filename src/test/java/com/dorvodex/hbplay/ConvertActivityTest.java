/*
 * Robolectric tests for exchanging held money for gold beans at 1000 beans per yuan, checked
 * through the money and bean counts the app keeps. The first test goes from GrabMainActivity and
 * back, and the main screen shows the new figures after a restart. The second calls convert
 * repeatedly to hit the empty-input, three-a-day, balance and 50-yuan daily limits, and starts a
 * new day by storing an old "convertdate". convert builds a fresh activity, types the amount and
 * presses confirm. A finishing activity means the exchange went through.
 */
package com.dorvodex.hbplay;

import android.content.Intent;
import android.widget.EditText;

import com.common.lib.prefs.ConfigPrefs;
import com.dorvodex.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ConvertActivityTest extends HbplayTestBase {
    @Test
    public void moneyBecomesBeansAtAThousandAYuan() {
        ConfigPrefs.putFloat(app(), "redconfig", "redmoney", 20.5f);
        ActivityController<GrabMainActivity> grab = Robolectric.buildActivity(GrabMainActivity.class).setup();
        click(grab.get(), R.id.red_c_gold_tv);
        // The main screen is stopped, so restarting and resuming it later makes it show the new
        // figures.
        grab.pause().stop();
        ConvertActivity convert = follow(grab.get(), ConvertActivity.class).get();
        assertEquals("20.5元", text(convert, R.id.red_money_tv));
        ((EditText) convert.findViewById(R.id.convert_money_et)).setText("10");
        click(convert, R.id.convert_yes_tv);
        assertTrue(convert.isFinishing());

        grab.restart().resume();
        assertEquals("15000", text(grab.get(), R.id.gold_count_tv));
        // 20.5 - 10 = 10.5 yuan left.
        assertEquals("10.5元", text(grab.get(), R.id.red_money_tv));
    }

    @Test
    public void atMostThreeTimesAndFiftyYuanADayWithinTheMoneyHeld() {
        ConfigPrefs.putFloat(app(), "redconfig", "redmoney", 60f);
        assertFalse(convert("").isFinishing());
        assertEquals("请输入兑换金额！", ShadowToast.getTextOfLatestToast());
        for (int i = 0; i < 3; i++) {
            assertTrue(convert("1").isFinishing());
        }
        assertFalse(convert("1").isFinishing());
        assertEquals("今日兑换次数已用完！", ShadowToast.getTextOfLatestToast());
        // Three exchanges of 1: 60 - 3 = 57 yuan, and 3 × 1000 = 3000 beans.
        assertEquals(57f, money(), 0f);
        assertEquals(3000, beans());

        // the next day starts again from three times and 50 yuan
        ConfigPrefs.putString(app(), "redconfig", "convertdate", "2000年01月01日");
        // 58 is more than the 57 held.
        assertFalse(convert("58").isFinishing());
        assertEquals("余额不足，无法兑换！", ShadowToast.getTextOfLatestToast());
        // 30 goes through, leaving 50 - 30 = 20 of today's quota.
        assertTrue(convert("30").isFinishing());
        ConvertActivity convert = convert("25");
        assertEquals("兑换额度不足,你今天剩余额度20.0", ShadowToast.getTextOfLatestToast());
        // Asking 25 over the 20 left fills the field with the remaining 20.0, so confirming again
        // takes exactly that.
        assertEquals("20.0", ((EditText) convert.findViewById(R.id.convert_money_et)).getText().toString());
        click(convert, R.id.convert_yes_tv);
        assertTrue(convert.isFinishing());
        assertEquals(7f, money(), 0f);
        // 57 - 30 - 20 = 7 yuan, and 3000 + 50 × 1000 = 53000 beans.
        assertEquals(53000, beans());
        assertFalse(convert("1").isFinishing());
        // The quota is used up, even though two of the three daily exchanges were made.
        assertEquals("兑换额度不足,你今天剩余额度0.0", ShadowToast.getTextOfLatestToast());
    }

    private static ConvertActivity convert(String yuan) {
        // Each call builds a new activity from an explicit intent, so no state carries over
        // between attempts except what the app stores.
        ConvertActivity convert = Robolectric.buildActivity(ConvertActivity.class,
                new Intent(app(), ConvertActivity.class)).setup().get();
        ((EditText) convert.findViewById(R.id.convert_money_et)).setText(yuan);
        click(convert, R.id.convert_yes_tv);
        return convert;
    }
}
