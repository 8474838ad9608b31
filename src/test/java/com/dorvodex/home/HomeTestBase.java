package com.dorvodex.home;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;
import android.widget.TextView;

import com.dorvodex.AppTestBase;
import com.dorvodex.model.HongbaoSettings;
import com.dorvodex.util.PrefsUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/** What the home and settings tests share: the app the host made, the service switch, started screens. */
public abstract class HomeTestBase extends AppTestBase {
    protected Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected HongbaoSettings settings() {
        return HongbaoSettings.getInstance(app());
    }

    /** Waits for the remote config the app fetched on start, so a test's own values are not overwritten. */
    protected void configLoaded() throws Exception {
        // "features" is the last value the answer stores
        waitFor(() -> PrefsUtil.getDefaultPref(app(), "features", 1) != null);
    }

    /** Turns the accessibility service on the way the system records it. */
    protected void serviceOn() {
        Settings.Secure.putString(app().getContentResolver(), "enabled_accessibility_services",
                app().getPackageName() + "/com.dorvodex.service.QhbAccessibilityService");
    }

    protected <T extends Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type).setup().get();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected static void idle(long millis) {
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The screens started since the last call, oldest first. */
    protected List<Intent> started() {
        List<Intent> list = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedActivity()) != null) list.add(intent);
        return list;
    }

    /** Clicks the view and returns the class name of the one screen it started. */
    protected String clickStarts(Activity activity, int id) {
        started();
        activity.findViewById(id).performClick();
        List<Intent> list = started();
        return list.size() == 1 ? list.get(0).getComponent().getClassName() : list.toString();
    }
}
