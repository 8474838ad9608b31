package com.dorvodex.pay;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorvodex.util.HttpUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the host plays in the pay tests: installed apps, the passing of time, the web engine. */
public class Host {
    /**
     * Package names the pay channels look for; install() makes them count as present.
     */
    public static final String WECHAT = "com.tencent.mm", ALIPAY = "com.eg.android.AlipayGphone", QQ = "com.tencent.mobileqq";

    public static void install(String... packages) {
        for (String name : packages) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            // Registers the package in Robolectric's package manager; a channel whose app is
            // absent refuses with a toast.
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, advancing its clock 100 ms a step, until the condition holds (for delayed retries). */
    public static void advanceUntil(Callable<Boolean> condition) throws Exception {
        for (int step = 0; step < 3000; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.call()) return;
            Thread.sleep(5);
        }
        fail("condition not met in time");
    }

    /** The next activity the app started of the given class (others are skipped), waiting for it. */
    public static Intent started(final Class<?> type) throws Exception {
        final Intent[] found = new Intent[1];
        advanceUntil(new Callable<Boolean>() {
            public Boolean call() {
                // getNextStartedActivity removes the intent, so intents of other classes are
                // dropped for good.
                Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (intent != null && intent.getComponent() != null
                        && intent.getComponent().getClassName().equals(type.getName())) {
                    found[0] = intent;
                }
                return found[0] != null;
            }
        });
        return found[0];
    }

    public static ActivityController<PayActivity> openPayActivity() throws Exception {
        return Robolectric.buildActivity(PayActivity.class, started(PayActivity.class)).setup();
    }

    /** The WebView the pay channel loads its pay page into. */
    public static WebView payPage(ActivityController<PayActivity> pay) {
        // The pay page is the first child of the content view.
        return (WebView) ((ViewGroup) pay.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** How many status queries of the order the stand-in server has answered. */
    public static int queries(String orderNo) {
        int n = 0;
        for (String request : StandInServer.requests()) {
            if (request.contains("order/info.json") && request.contains("orderno=" + orderNo)) n++;
        }
        return n;
    }

    public static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The web engine's part: fetches the page the WebView was told to load and follows its pay link. */
    public static String followPayLink(WebView web) {
        String page = HttpUtils.fetchText(shadowOf(web).getLastLoadedUrl());
        // Takes the first href on the page; the page text is the failure message when none is
        // found.
        Matcher m = Pattern.compile("href=\"([^\"]+)\"").matcher(page);
        assertTrue(page, m.find());
        // Hands the link to the app's WebViewClient, as a real WebView would on navigation.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, m.group(1));
        return m.group(1);
    }
}
