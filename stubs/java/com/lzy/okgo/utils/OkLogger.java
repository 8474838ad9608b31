// Stand-in for OkGo's com.lzy.okgo.utils.OkLogger (the HTTP library is not served here).
package com.lzy.okgo.utils;

import android.util.Log;

public final class OkLogger {
    private static boolean debug = true;

    /** Whether OkGo logs its requests' failures. */
    public static void debug(boolean debug) {
        OkLogger.debug = debug;
    }

    public static void printStackTrace(Throwable t) {
        if (debug) {
            Log.w("OkGo", t);
        }
    }

    private OkLogger() {
    }
}
