/*
 * Shared helpers for the bean-game tests. They read the beans and money straight from the stored
 * preferences and read or click views by id. follow() checks that the last started intent names
 * the expected activity, then builds that activity from the same intent so its extras reach it.
 */
package com.dorvodex.hbplay;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.common.lib.prefs.ConfigPrefs;
import com.dorvodex.AppTestBase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The bean game keeps its money and beans in the "redconfig" preferences. */
abstract class HbplayTestBase extends AppTestBase {
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static int beans() {
        // Reads the stored value, not a label, so tests can check what a tap saved even where no
        // view shows it.
        return ConfigPrefs.getInt(app(), "redconfig", "goldbeans");
    }

    static float money() {
        return ConfigPrefs.getFloat(app(), "redconfig", "redmoney");
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /** Starts the screen the activity asked for last, as the system would. */
    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }
}
