package com.dorvodex;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start command (see README): starts the stand-in server and the app in its host, signs in the member the app
 * registered, resumes the launcher screen or the activity named by -Dactivity=..., runs its clock for a few seconds,
 * brings the user back to it once, prints its visible text and writes a screenshot (-Dscreenshot=..., default
 * target/screen.png). Not part of the test suite: it runs only when named with -Dtest=AppStart.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart extends AppTestBase {
    @Test
    public void start() throws Exception {
        // Without -Dactivity the launcher screen is used; any other name must be an Activity
        // subclass, or asSubclass throws ClassCastException.
        String name = System.getProperty("activity", "com.dorvodex.activity.MainActivity2");
        // The member is signed in before the activity is built, because setup() runs create, start
        // and resume at once and the screen reads loginInfo on the way.
        signInRegisteredMember(RuntimeEnvironment.getApplication());
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(Class.forName(name).asSubclass(Activity.class)).setup();
        // The screen runs for 4000 ms of real time; play's own limit of 10000 ms only matters if
        // the clock stalls.
        long end = System.currentTimeMillis() + 4000;
        play(() -> System.currentTimeMillis() > end, 10000); // the screen's own clock, while its first requests answer
        controller.pause().resume(); // the user comes back to the screen, which then shows what those requests stored
        View root = controller.get().getWindow().getDecorView();
        StringBuilder text = new StringBuilder();
        collectText(root, text);
        System.out.println("== " + name + "\n" + text);
        // The window is sized by the qualifiers: 360x640 dp at xhdpi (2 px per dp) is about
        // 720x1280 px. A zero size would make createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        String path = System.getProperty("screenshot", "target/screen.png");
        try (FileOutputStream out = new FileOutputStream(path)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + path);
    }

    /**
     * Walks depth first in child order. An invisible or gone group hides all of its children, even
     * visible ones, and empty TextViews add no line.
     */
    private static void collectText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
