// Stand-in for the JoinQ library (com.joingrop.JoinQ), which would prompt the user to join the app's QQ group.
// QQ is a host app that is not rebuilt, so no prompt is shown.
package com.joingrop;

import android.app.Activity;

public final class JoinQ {

    /** Called before the activity's onCreate. */
    public static void Dialog(Activity activity) {
    }

    private JoinQ() {
    }
}
