/*
 * Sends the open and close broadcasts through the application context, so the manifest-declared
 * QhbReceiver handles them. It then checks the open flag stored in HongbaoSettings and the calls
 * made to a registered listener. Listeners are registered through static methods, so the test
 * removes its own listener in a finally block. That keeps its calls from reaching later tests even
 * when an assertion fails.
 */
package com.dorvodex.core;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dorvodex.AppTestBase;
import com.dorvodex.model.HongbaoSettings;
import com.dorvodex.service.QhbReceiver;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class QhbReceiverTest extends AppTestBase {
    @Test
    public void openAndCloseStoreRunningStateAndTellListener() {
        Context c = RuntimeEnvironment.getApplication();
        // Records every callback in order, so the final comparison also checks that no other
        // callback was made.
        final List<String> calls = new ArrayList<>();
        QhbReceiver.StateListener listener = new QhbReceiver.StateListener() {
            @Override
            public void onEnabledChanged(boolean enabled) {
                calls.add("enabled " + enabled);
            }

            @Override
            public void onRunningChanged(boolean running) {
                calls.add("running " + running);
            }
        };
        QhbReceiver.addListener(listener);
        try {
            // sent the way the screens send them, to the receiver the manifest declares
            c.sendBroadcast(new Intent(QhbReceiver.ACTION_QHB_OPEN));
            // Broadcasts are delivered on the main looper. Without idling, the receiver would not
            // yet have run when the flag is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(HongbaoSettings.getInstance(c).isOpenQhb());
            c.sendBroadcast(new Intent(QhbReceiver.ACTION_QHB_CLOSE));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(HongbaoSettings.getInstance(c).isOpenQhb());
            // Only onRunningChanged is expected, once per broadcast. Any onEnabledChanged call
            // would add an entry and fail this check.
            assertEquals(Arrays.asList("running true", "running false"), calls);
        } finally {
            QhbReceiver.removeListener(listener);
        }
    }
}
