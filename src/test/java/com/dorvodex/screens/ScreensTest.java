/*
 * Covers the app's other screens, one test each. These are ShareActivity copying its link,
 * RecordActivity listing stored red-packet records, WebViewActivity with its downloads and double
 * back press, the update offered from MainActivity2, RiskActivity after a pause in WeChat,
 * ScanHintActivity with and without a pay link, and WXEntryActivity's replies. Each test builds
 * its activity with Robolectric, sets prefs first where needed, and judges the screen by its
 * views, toasts, started intents or broadcasts. The update test also reads StandInServer's request
 * log to see which apk URLs were fetched.
 */
package com.dorvodex.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.dorvodex.AppTestBase;
import com.dorvodex.R;
import com.dorvodex.activity.MainActivity2;
import com.dorvodex.activity.RecordActivity;
import com.dorvodex.activity.RiskActivity;
import com.dorvodex.activity.ScanHintActivity;
import com.dorvodex.activity.ShareActivity;
import com.dorvodex.activity.WebViewActivity;
import com.dorvodex.model.HongbaoSettings;
import com.dorvodex.pay.PayActivity;
import com.dorvodex.pay.channel.PayInfo;
import com.dorvodex.util.PrefsUtil;
import com.market.appsq.wxapi.WXEntryActivity;
import com.tencent.mm.sdk.constants.ConstantsAPI;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;

import standin.StandInServer;

import static com.dorvodex.pay.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Share, records, web page, update, risk hint, scan hint and the WeChat entry. */
public class ScreensTest extends AppTestBase {
    /**
     * The application context; prefs and system services set through it are the ones the
     * activities see.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void shareCopiesTheDownloadUrlAndOpensWeChat() {
        // The download URL set in HongbaoSettings is what the share screen shows and copies.
        HongbaoSettings.getInstance(app).setDownloadUrl("http://download.example/gg/qhb/index.html");
        Activity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
        assertEquals("http://download.example/gg/qhb/index.html", text(share, R.id.share_url_tv));
        share.findViewById(R.id.go_btn).performClick();
        ClipboardManager clip = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://download.example/gg/qhb/index.html", clip.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("分享链接已复制，请前往粘贴！", ShadowToast.getTextOfLatestToast());
        // After copying, the share screen opens WeChat's launcher activity and finishes itself.
        assertEquals("com.tencent.mm.ui.LauncherUI", shadowOf(share).getNextStartedActivity().getComponent().getClassName());
        assertTrue(share.isFinishing());
    }

    @Test
    public void recordsAreListedAndPullToRefreshReadsThemAgain() throws Exception {
        // Money is stored in fen, so 188 shows as 1.88元.
        JSONArray records = new JSONArray().put(new JSONObject().put("sender", "张三").put("time", 0L).put("money", 188));
        PrefsUtil.putDefaultPref(app, "hbRecords", records.toString(), 1);
        Activity activity = Robolectric.buildActivity(RecordActivity.class).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.record_rv);
        assertEquals("红包记录", text(activity, R.id.name_tv));
        assertEquals("1.88元", ((TextView) list.getChildAt(0).findViewById(R.id.money_tv)).getText().toString());

        records.put(new JSONObject().put("sender", "李四").put("time", 0L).put("money", 5));
        PrefsUtil.putDefaultPref(app, "hbRecords", records.toString(), 1);
        // the pull: the layout tells its listener at the end of a view animation this host does not play
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.record_srl))).onRefresh();
        idle();
        // Two items, with the new sender in the second row, show that the refresh read the prefs
        // again.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("李四", ((TextView) list.getChildAt(1).findViewById(R.id.sender_tv)).getText().toString());
    }

    @Test
    public void webPageLoadsGoesBackExitsAndDownloads() throws Exception {
        String page = "http://download.example/gg/qhb/index.html";
        Intent intent = new Intent().putExtra("name", "红包夺宝").putExtra("url", page);
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        WebViewActivity activity = controller.get();
        WebView web = (WebView) activity.findViewById(R.id.main_wv);
        assertEquals("红包夺宝", text(activity, R.id.name_tv));
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // Plays the client callbacks of a page that loaded successfully, as a real engine would
        // report them.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();

        String apk = "http://download.example/gg/lottery/lottery.apk";
        // The listener gets the apk URL with a content length of 565 bytes; the dialog shows this
        // as 565.0B and names the file after the URL's last segment.
        shadowOf(web).getDownloadListener().onDownloadStart(apk, "", "", "application/vnd.android.package-archive", 565);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("lottery.apk", ((TextView) ask.findViewById(R.id.download_name_tv)).getText().toString());
        assertEquals("565.0B", ((TextView) ask.findViewById(R.id.download_size_tv)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("开始下载...", ShadowToast.getTextOfLatestToast());

        // the system's download: the file lands where the request said, then DOWNLOAD_COMPLETE
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = 0;
        while (shadowOf(downloads).getRequest(id) == null && id < 1000) id++; // the host's ids run on across tests
        DownloadManager.Request request = shadowOf(downloads).getRequest(id);
        assertEquals(apk, shadowOf(request).getUri().toString());
        File file = new File(shadowOf(request).getDestination().getPath());
        file.getParentFile().mkdirs();
        // The download is played by fetching the apk into the requested destination before the
        // completion broadcast, which the app answers by opening the file.
        Files.copy(new URL(apk).openStream(), file.toPath());
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idle();
        Intent open = shadowOf(activity).getNextStartedActivity();
        // The open intent views the saved file with the package-archive type, the form an install
        // prompt takes.
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(file.getPath(), open.getData().getPath());
        assertEquals("application/vnd.android.package-archive", open.getType());

        String png = "http://server.example/img/room/3.png"; // not a package: named and typed as the page says
        shadowOf(web).getDownloadListener().onDownloadStart(png, "", "", "image/png", 565);
        ask = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("3.png", ((TextView) ask.findViewById(R.id.download_name_tv)).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The second download's request comes at id + 1 and keeps the page's image/png type
        // instead of the package type.
        assertEquals("image/png", shadowOf(shadowOf(downloads).getRequest(id + 1)).getMimeType());

        // The first back press only warns with a toast; the second one finishes the activity.
        activity.onBackPressed();
        assertEquals("再按一次返回键退出程序！", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void updateOffersANewerVersionAndInstallsIt() throws Exception {
        Robolectric.buildActivity(MainActivity2.class).setup(); // its update check: same version as update.json
        waitFor(() -> (Boolean) PrefsUtil.getDefaultPref(app, "thankEnabled", 2));
        idle();
        // With no newer version, the update dialog, a BaseDialog, never appears.
        assertFalse(ShadowDialog.getLatestDialog() instanceof com.dorvodex.dialog.BaseDialog);

        // Changing the installed version code makes update.json name a newer version, so the next
        // start offers the update.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 170;
        PrefsUtil.putDefaultPref(app, "shareUrl", "http://download.example/gg/old/", 1); // 404: the fallback apk
        Activity home = Robolectric.buildActivity(MainActivity2.class).setup().get(); // the next start checks again
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof com.dorvodex.dialog.BaseDialog);
        Dialog update = ShadowDialog.getLatestDialog();
        assertEquals("1.修复已知问题\n2.优化抢红包速度", ((TextView) update.findViewById(R.id.desc_tv)).getText().toString());
        update.findViewById(R.id.update_btn).performClick();
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // Once the download ends, the app dismisses its progress dialog and finishes home, then
        // starts a view of the saved qhb_1.8.1.apk with the package-archive type.
        waitFor(() -> home.isFinishing());
        assertTrue(progress.getProgress() > 0);
        assertFalse(progress.isShowing());
        Intent install = shadowOf(home).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("qhb_1.8.1.apk"));
        // The log shows that both the apk under the stored shareUrl and the fallback apk were
        // requested.
        assertTrue(StandInServer.requests().contains("GET http://download.example/gg/old/qhb_official.apk"));
        assertTrue(StandInServer.requests().contains("GET http://download.example/gg/qhb/apk/qhb_3031.apk"));
    }

    @Test
    public void riskHintShowsWhileThePayAppStaysOpen() throws Exception {
        install(WECHAT);
        Activity home = Robolectric.buildActivity(MainActivity2.class).setup().get();
        PayInfo info = new PayInfo().setName("加速抢功能").setPrice(9.8f).setPayType("weixin");
        info.setVipType("speedup");
        PayActivity.start(home, info, (status, message) -> { });
        ActivityController<PayActivity> pay = openPayActivity();
        followPayLink(payPage(pay));
        pay.pause(); // in WeChat for 3 s
        // Staying paused lets the app start RiskActivity, which started() waits for while the
        // clock advances.
        Activity risk = Robolectric.buildActivity(RiskActivity.class, started(RiskActivity.class)).setup().get();
        assertEquals("我知道了", text(risk, R.id.ok_btn));
        risk.findViewById(R.id.ok_btn).performClick();
        assertTrue(risk.isFinishing());
    }

    @Test
    public void scanHintSavesThePayLinkThenOpensWeChat() throws Exception {
        String link = "http://pay1.example/cgi/pay.ashx/callclient.do?q=TN1&type=weixin";
        Activity hint = Robolectric.buildActivity(ScanHintActivity.class, new Intent().putExtra("qrcode", link)).setup().get();
        // With a qrcode extra, the hint shows the favourite section and hides the scan section.
        assertEquals(View.VISIBLE, hint.findViewById(R.id.favorite_lin).getVisibility());
        assertEquals(View.GONE, hint.findViewById(R.id.scan_lin).getVisibility());
        hint.findViewById(R.id.pay_btn).performClick();
        Intent favorite = shadowOf(hint).getNextStartedActivity();
        assertEquals("com.tencent.mm.ui.tools.AddFavoriteUI", favorite.getComponent().getClassName());
        // The link goes to WeChat's favourites screen as shared text ending in the link; WeChat's
        // launcher follows after a delay, which advanceUntil waits for.
        assertTrue(favorite.getStringExtra(Intent.EXTRA_TEXT).endsWith("点击链接即可支付\n" + link));
        assertEquals("微信支付链接已收藏，请前往收藏支付！", ShadowToast.getTextOfLatestToast());
        advanceUntil(() -> shadowOf(hint).peekNextStartedActivity() != null);
        assertEquals("com.tencent.mm.ui.LauncherUI", shadowOf(hint).getNextStartedActivity().getComponent().getClassName());

        Activity scan = Robolectric.buildActivity(ScanHintActivity.class).setup().get(); // no link: scan the saved code
        assertEquals(View.VISIBLE, scan.findViewById(R.id.scan_lin).getVisibility());
        scan.findViewById(R.id.pay_btn).performClick();
        idle();
        // Without a link, the pay button opens WeChat's scanner through the launcher's scan
        // shortcut extra.
        assertTrue(shadowOf(scan).getNextStartedActivity().getBooleanExtra("LauncherUI.From.Scaner.Shortcut", false));
    }

    @Test
    public void weChatResponseEndsInLoginBroadcastOrShareToast() {
        Intent login = new Intent().putExtra("type", ConstantsAPI.COMMAND_SENDAUTH).putExtra("errCode", 0).putExtra("code", "c0de");
        // A successful auth reply finishes the entry activity at once.
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, login).setup().get().isFinishing());
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("com.qhb.LoginReceiver.WX_LOGIN_SUCCEED", sent.getAction());
        assertEquals(app.getPackageName(), sent.getPackage()); // the app's own sign-in, no other app
        assertEquals("c0de", sent.getStringExtra("code"));

        Intent share = new Intent().putExtra("type", ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX).putExtra("errCode", 0);
        Robolectric.buildActivity(WXEntryActivity.class, share).setup();
        assertEquals("分享成功！", ShadowToast.getTextOfLatestToast());
        // The same share intent is reused with errCode -2, which the entry activity reports as a
        // cancelled share.
        share.putExtra("errCode", -2);
        Robolectric.buildActivity(WXEntryActivity.class, share).setup();
        assertEquals("分享取消！", ShadowToast.getTextOfLatestToast());
    }
}
