/*
 * Round-trips values through PrefsUtil on the default SharedPreferences. The last argument picks
 * the type, as the pairs here show: 0 int, 1 String, 2 boolean, 3 long, 4 float. A missing string,
 * or one that has been removed, reads as null.
 */
package com.dorvodex.core;

import android.content.Context;
import android.preference.PreferenceManager;

import com.dorvodex.AppTestBase;
import com.dorvodex.util.PrefsUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class PrefsUtilTest extends AppTestBase {
    @Test
    public void fiveTypesRoundTripAndMissingStringReadsNull() {
        Context c = RuntimeEnvironment.getApplication();
        PrefsUtil.putDefaultPref(c, "i", 7, 0);
        PrefsUtil.putDefaultPref(c, "s", "红包", 1);
        PrefsUtil.putDefaultPref(c, "b", true, 2);
        // 1L << 40 is outside int range, so the value would not survive if the long were stored as
        // an int.
        PrefsUtil.putDefaultPref(c, "l", 1L << 40, 3);
        PrefsUtil.putDefaultPref(c, "f", 2.5f, 4);
        assertEquals(7, PrefsUtil.getDefaultPref(c, "i", 0));
        assertEquals("红包", PrefsUtil.getDefaultPref(c, "s", 1));
        assertEquals(true, PrefsUtil.getDefaultPref(c, "b", 2));
        assertEquals(1L << 40, PrefsUtil.getDefaultPref(c, "l", 3));
        // assertEquals compares boxed objects here, so the getter must return a Float, not a
        // Double.
        assertEquals(2.5f, PrefsUtil.getDefaultPref(c, "f", 4));
        // the default SharedPreferences, which the rest of the app shares
        assertEquals(7, PreferenceManager.getDefaultSharedPreferences(c).getInt("i", 0));

        // An absent key read with the String code gives null, not an empty string.
        assertNull(PrefsUtil.getDefaultPref(c, "never", 1));
        PrefsUtil.removeDefaultPref(c, "s");
        assertNull(PrefsUtil.getDefaultPref(c, "s", 1));
    }
}
