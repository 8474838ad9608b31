/*
 * Checks the bag-opening screen. Opening a bag takes its size's cost from the stored beans and
 * adds a random win to the stored money, and result code 1 lets the game screen behind it show
 * both. A bag is refused, with no beans taken, when the beans fall short of the cost or the
 * round's pool is empty.
 */
package com.dorvodex.hbplay;

import android.content.Intent;

import com.common.lib.prefs.ConfigPrefs;
import com.dorvodex.R;
import com.dorvodex.activity.QhbApplication;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.text.DecimalFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class OpenRedBagActivityTest extends HbplayTestBase {
    @Test
    public void openingABagSpendsItsBeansAndAddsTheWinToTheGameScreen() {
        QhbApplication.poolMoney = 500;
        // the game screen stays behind the bag (GrabMainActivityTest covers how it opens it)
        ActivityController<GrabMainActivity> grab = Robolectric.buildActivity(GrabMainActivity.class).setup();
        // Paused and stopped like a screen covered by another, so restart().resume() below shows
        // what it reads on coming back to the front.
        grab.pause().stop();
        OpenRedBagActivity open = openBag(1);
        click(open, R.id.redbag_ly);
        String won = text(open, R.id.text_1_tv); // 您抢到…元
        // Cuts the three leading characters and the trailing unit: for 您抢到1.23元 this parses 1.23.
        float amount = Float.parseFloat(won.substring(3, won.length() - 1));
        assertTrue(won, amount >= 0.5f && amount <= 3f);
        // The game screen's first visit gave 5000 beans and a type 1 bag costs 2000, leaving 3000.
        assertEquals(3000, beans());
        // The stored money equals the win alone because nothing was stored under redmoney before
        // this test.
        assertEquals(amount, money(), 0.001f);

        open.finish();
        assertEquals(1, shadowOf(open).getResultCode()); // GrabMainActivity refreshes on it
        grab.restart().resume();
        assertEquals("3000", text(grab.get(), R.id.gold_count_tv));
        // #0.0# keeps one or two decimals, so a win of 1.5 shows as 1.5元 and 1.234 as 1.23元.
        assertEquals(new DecimalFormat("#0.0#").format(amount) + "元", text(grab.get(), R.id.red_money_tv));
    }

    @Test
    public void eachSizeCostsItsBeansAndNeedsThemAndAFullPool() {
        int[] costs = {500, 2000, 5000, 10000};
        QhbApplication.poolMoney = 500;
        for (int type = 0; type < 4; type++) {
            // One bean short of the cost, e.g. 499 for type 0, must be refused with the beans
            // untouched; exactly the cost is then accepted and leaves 0.
            ConfigPrefs.putInt(app(), "redconfig", "goldbeans", costs[type] - 1);
            OpenRedBagActivity open = openBag(type);
            assertEquals("本次消耗" + costs[type] + "金豆", text(open, R.id.expend_gold_tv));
            click(open, R.id.redbag_ly);
            assertEquals("余额不足，请充值金豆！", ShadowToast.getTextOfLatestToast());
            assertEquals(costs[type] - 1, beans());

            ConfigPrefs.putInt(app(), "redconfig", "goldbeans", costs[type]);
            click(openBag(type), R.id.redbag_ly);
            assertEquals(0, beans());
        }

        QhbApplication.poolMoney = 0;
        ConfigPrefs.putInt(app(), "redconfig", "goldbeans", 10000);
        // With the pool at 0 even 10000 beans are refused, and none are taken.
        click(openBag(0), R.id.redbag_ly);
        assertEquals("此轮红包已抢完，请等待下轮！", ShadowToast.getTextOfLatestToast());
        assertEquals(10000, beans());
    }

    private static OpenRedBagActivity openBag(int type) {
        Intent intent = new Intent(app(), OpenRedBagActivity.class).putExtra("type", type);
        return Robolectric.buildActivity(OpenRedBagActivity.class, intent).setup().get();
    }
}
