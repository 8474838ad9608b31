// Stand-in for the Junfutong (君付通) pay SDK's sdk.pay.PayLogUtil (not served here).
package sdk.pay;

import android.util.Log;

public final class PayLogUtil {
    private static boolean debug;

    /** Whether the SDK's debug messages go to logcat. */
    public static void setDebug(boolean debug) {
        PayLogUtil.debug = debug;
    }

    static void log(String message) {
        if (debug) {
            Log.d("PayUtil", message);
        }
    }

    private PayLogUtil() {
    }
}
