/*
 * Tests HongbaoSettings in the Robolectric application: buying a single feature against the half
 * and svip packages, feature state and word lists surviving a newly built instance, and remote
 * config from the test server being stored. The persistence tests write through one instance, then
 * build a second one with reread and check what it loads.
 */
package com.dorvodex.core;

import android.content.Context;
import android.content.ContextWrapper;

import com.dorvodex.AppTestBase;
import com.dorvodex.model.HongbaoSettings;
import com.dorvodex.model.VipInfo;
import com.dorvodex.util.PrefsUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

public class HongbaoSettingsTest extends AppTestBase {
    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** A new HongbaoSettings over the stored prefs: getInstance rebuilds when the application context differs. */
    private static HongbaoSettings reread() {
        // The wrapper reports itself as its own application context, so getInstance sees a
        // different context and builds a new object over the same stored preferences.
        return HongbaoSettings.getInstance(new ContextWrapper(app()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }
        });
    }

    @Test
    public void purchaseEnablesItsFeatureSvipEnablesAll() {
        HongbaoSettings s = HongbaoSettings.getInstance(app());
        // Starts with no VIP feature bought.
        assertFalse(s.hasAnyVip());
        // Buying best enables and opens only that row, and best on its own does not make hasAnyVip
        // true.
        s.applyToFeatures("best", true);
        assertTrue(s.findFeatureByKey("best").isEnabled());
        assertTrue(s.findFeatureByKey("best").isOpen());
        assertFalse(s.findFeatureByKey("big").isEnabled());
        assertFalse(s.hasAnyVip());

        // Buying half makes hasAnyVip true and makes big read as enabled through
        // isFeatureEnabledByKey; revoking half clears hasAnyVip again.
        s.applyToFeatures("half", true);
        assertTrue(s.hasAnyVip());
        assertTrue(s.isFeatureEnabledByKey("big"));
        s.applyToFeatures("half", false);
        assertFalse(s.hasAnyVip());

        // svip enables and opens every row except mystery, year and half, which stay disabled but
        // still open.
        s.applyToFeatures("svip", true);
        assertTrue(s.hasAnyVip());
        for (VipInfo info : s.getFeatures()) {
            // the other VIP packages are sold on their own
            boolean separate = Arrays.asList("mystery", "year", "half").contains(info.getKey());
            assertEquals(info.getKey(), !separate, info.isEnabled());
            assertTrue(info.getKey(), info.isOpen());
        }
    }

    @Test
    public void featureStateSurvivesNewRead() {
        HongbaoSettings s = HongbaoSettings.getInstance(app());
        s.applyToFeatures("thank", true);
        s.applyToFeatures("keyword", true);
        // Leaves keyword enabled but closed, which checks that enabled and open are stored
        // separately.
        s.setFeatureOpen(s.findFeatureByKey("keyword"), false);

        HongbaoSettings fresh = reread();
        assertNotSame(s, fresh);
        assertTrue(fresh.findFeatureByKey("thank").isEnabled());
        assertTrue(fresh.findFeatureByKey("thank").isOpen());
        assertTrue(fresh.findFeatureByKey("keyword").isEnabled());
        assertFalse(fresh.findFeatureByKey("keyword").isOpen());
        // A feature that was never bought comes back disabled.
        assertFalse(fresh.findFeatureByKey("big").isEnabled());
    }

    @Test
    public void thankWordsAndKeywordsSavedAndReadBack() {
        HongbaoSettings s = HongbaoSettings.getInstance(app());
        // The lists are changed in place through the getters, and only the save calls store them;
        // their order is kept.
        s.getThankWords().addAll(Arrays.asList("谢谢老板", "多谢"));
        s.saveThankWords();
        s.getKeywords().add("发财");
        s.saveKeywords();

        HongbaoSettings fresh = reread();
        assertEquals(Arrays.asList("谢谢老板", "多谢"), fresh.getThankWords());
        assertEquals(Arrays.asList("发财"), fresh.getKeywords());
    }

    @Test
    public void fetchRemoteConfigStoresWhatIsServed() throws Exception {
        final HongbaoSettings s = HongbaoSettings.getInstance(app());
        final VipInfo tail = s.findFeatureByKey("tail");
        tail.setName("old");
        // Returns before the answer is applied, so the test polls until the tail row's name
        // changes.
        s.fetchRemoteConfig();
        // the rows already built take the served names; the last row is renamed last
        waitFor(() -> !"old".equals(tail.getName()));

        JSONObject served = new JSONObject(new String(Files.readAllBytes(
                Paths.get("stubs/www/config.example/red/config.json")), StandardCharsets.UTF_8));
        assertEquals(served.getString("wechatId"), s.getWechatId());
        assertEquals(served.getString("wxAppId"), s.getWxAppId());
        // The served customTitle is what getTreasureUrl returns.
        assertEquals(served.getString("customTitle"), s.getTreasureUrl());
        assertEquals(served.getBoolean("recommendVisible"), s.isRecommendVisible());
        assertEquals(served.getBoolean("contactVisible"), s.isContactVisible());
        // The features array is stored as its JSON text under the String preference features.
        assertEquals(served.getJSONArray("features").toString(), PrefsUtil.getDefaultPref(app(), "features", 1));
        assertEquals("尾号控制专区", tail.getName());
    }
}
