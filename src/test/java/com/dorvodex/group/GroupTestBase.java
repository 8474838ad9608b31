package com.dorvodex.group;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorvodex.AppTestBase;
import com.dorvodex.R;
import com.dorvodex.model.HongbaoSettings;
import com.dorvodex.pay.PayActivity;
import com.dorvodex.util.HttpUtils;
import com.dorvodex.util.UpdateManager;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A signed-in member of the group game: each run's new openid registers a new member at the app's start. */
public abstract class GroupTestBase extends AppTestBase {
    protected Application app;
    protected int uid;

    @Before
    public void signIn() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The uid keys every balance and request check the tests make against StandInServer.
        uid = signInRegisteredMember(app);
        PackageInfo alipay = new PackageInfo(); // the pay app of the Alipay channel
        alipay.packageName = "com.eg.android.AlipayGphone";
        // Registered with the package manager so a check for the Alipay app finds it installed.
        shadowOf(app.getPackageManager()).installPackage(alipay);
    }

    /**
     * Runs main-looper tasks falling due within millis of looper time; idleFor(0) runs only what
     * is already due.
     */
    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Takes the app's network down (its http proxy a port nothing listens on) or brings it back. */
    protected static void network(boolean up) throws IOException {
        // Port 0 takes any free port; closing the socket at the end of the try leaves nothing
        // listening on it.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        // Both directions first point the proxy at the dead port; only up then starts
        // StandInServer.
        if (up) StandInServer.start();
    }

    protected static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The row at position as the list shows it once scrolled there. */
    protected static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        // Measuring and laying out at the list's own size binds the scrolled-to row; without it
        // findViewHolderForAdapterPosition returns null for a row not yet laid out.
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static View dialogView() {
        // The most recently created dialog, even when it has already been dismissed.
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    /** What MainActivity's update check stores from update.json: among others the pay rows and the download URL. */
    protected void checkUpdate(Activity activity) throws Exception {
        UpdateManager.start(activity);
        // A discount above 0 is taken as the sign the update is stored, so a configuration with 0
        // never satisfies this wait.
        waitFor(() -> HongbaoSettings.getInstance(app).getWxPayDiscount() > 0);
    }

    /** Taps the shown group PayDialog's pay button and pays or leaves its order. */
    protected void recharge(Activity activity, boolean paid) throws Exception {
        dialogView().findViewById(R.id.pay_btn).performClick();
        finishPay(activity, paid);
    }

    /**
     * The order in the Alipay channel: PayLauncher starts PayActivity, whose pay page's link opens Alipay; back in
     * PayActivity the order is queried until it is paid or the retries are over.
     */
    protected void finishPay(Activity activity, boolean paid) throws Exception {
        Intent[] started = new Intent[1];
        // A one-element array lets the lambda hand back what it polled; the launch comes only
        // after the order is created.
        waitFor(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        assertEquals(PayActivity.class.getName(), started[0].getComponent().getClassName());
        ActivityController<PayActivity> pay = Robolectric.buildActivity(PayActivity.class, started[0]).setup();
        WebView page = (WebView) ((ViewGroup) pay.get().findViewById(android.R.id.content)).getChildAt(0);
        Matcher link = Pattern.compile("href=\"([^\"]+)\"").matcher(HttpUtils.fetchText(shadowOf(page).getLastLoadedUrl()));
        // Without a link, group(1) below throws IllegalStateException.
        link.find();
        // Marked before the link is followed, so the first query after the return already sees the
        // order paid.
        if (paid) StandInServer.markPaid(StandInServer.lastOrderNo());
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, link.group(1));
        assertEquals(link.group(1), shadowOf(pay.get()).getNextStartedActivity().getDataString()); // to Alipay
        // Resuming is what starts the order query.
        pay.pause().resume(); // back from Alipay
        waitFor(() -> {
            // Each poll moves the looper clock 500 ms so the query's delayed retries come due.
            idleFor(500); // the query's retries
            return pay.get().isFinishing();
        });
    }
}
