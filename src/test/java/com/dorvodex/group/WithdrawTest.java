/*
 * Robolectric tests for the withdrawal screen: its Alipay and WeChat tabs, the form checks and
 * money limiter, the WeChat QR code upload, and how failed or refused submissions leave the
 * balance alone. Each test first recharges from MyActivity through rechargeAndWithdraw, so the
 * account holds a known balance. It then opens WithdrawActivity and finds each tab's page in the
 * ViewPager by its commit button. Gallery is registered under the "media" authority and answers
 * the picker's lookup. pickQr copies a sample PNG, points Gallery.path at it, feeds a pick result
 * back and waits for UserInfo's QR URL to change. Server effects are read from StandInServer's
 * request log and balances.
 */
package com.dorvodex.group;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;

import com.android.sdksandbox.flags.FakeFeatureFlagsImpl;
import com.android.sdksandbox.flags.FeatureFlags;
import com.android.sdksandbox.flags.Flags;
import com.dorvodex.R;
import com.dorvodex.group.activity.ExplainActivity;
import com.dorvodex.group.activity.MyActivity;
import com.dorvodex.group.activity.UpdateQrActivity;
import com.dorvodex.group.activity.WithdrawActivity;
import com.dorvodex.group.activity.WxQrActivity;
import com.dorvodex.group.model.MoneyTextLimiter;
import com.dorvodex.group.model.UserInfo;
import com.dorvodex.util.HttpUtils;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WithdrawTest extends GroupTestBase {

    /** The gallery's answer for the picked image: its file, or no row without one. */
    public static class Gallery extends ContentProvider {
        /**
         * Static because Robolectric creates its own provider instance; the test sets this field
         * before each pick. When it is null, query returns a cursor with no rows.
         */
        static String path;
        /**
         * Holds the last cursor handed out, so pickWithoutRow can check that the activity closed
         * it.
         */
        static MatrixCursor cursor;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
            // The row holds one value, and MatrixCursor needs one value per column, so the caller
            // must ask for exactly one column.
            cursor = new MatrixCursor(columns);
            if (path != null) cursor.addRow(new Object[]{path});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // Every URI reports image/png. The remaining methods change nothing and report
            // nothing.
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Recharges the given amount's price row (10, 20, 50, 100) from MyActivity, then opens WithdrawActivity. */
    private WithdrawActivity rechargeAndWithdraw(int priceRow) throws Exception {
        MyActivity my = Robolectric.buildActivity(MyActivity.class).setup().get();
        checkUpdate(my);
        my.findViewById(R.id.pay_btn).performClick();
        // priceRow selects the amount in the pay dialog. For example, price10_tv adds 10 to the
        // 1.88 start, giving 11.88.
        dialogView().findViewById(priceRow).performClick();
        recharge(my, true);
        // LocalActivityManager's launches: the host's ActivityThread has no system context for the SDK-sandbox check
        FakeFeatureFlagsImpl flags = new FakeFeatureFlagsImpl(
                ReflectionHelpers.<FeatureFlags>getStaticField(Flags.class, "FEATURE_FLAGS"));
        flags.setFlag(Flags.FLAG_SANDBOX_ACTIVITY_SDK_BASED_CONTEXT, false);
        ReflectionHelpers.setStaticField(Flags.class, "FEATURE_FLAGS", flags);
        // The activity is built only after the flag swap, so its embedded tab activities launch
        // without the sandbox check.
        return Robolectric.buildActivity(WithdrawActivity.class).setup().get();
    }

    /** The tab's page, told apart by its commit button. */
    private static View page(WithdrawActivity withdraw, int commitId) {
        ViewPager pager = (ViewPager) withdraw.findViewById(R.id.viewpage);
        // Only pages the pager has already attached are children. With two tabs, ViewPager's
        // default offscreen limit of one keeps both attached.
        for (int i = 0; i < pager.getChildCount(); i++) {
            if (pager.getChildAt(i).findViewById(commitId) != null) return pager.getChildAt(i);
        }
        // Reached when no attached page holds the commit button.
        throw new AssertionError("no page");
    }

    /**
     * setText fires the field's TextWatchers, so any limiter on the field rewrites the text just
     * as typing would.
     */
    private static void type(View page, int id, String text) {
        ((EditText) page.findViewById(id)).setText(text);
    }

    /** Picks the image in the gallery that the activity opened, and waits for the upload's answer. */
    private String pickQr(Activity activity) throws Exception {
        File file = File.createTempFile("qrcode", ".png");
        // The sample image is read from a path relative to the working directory and copied to a
        // fresh temp file.
        Files.copy(Paths.get("stubs/www/api.example/img/face/1.png"), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        Gallery.path = file.getPath();
        // "media" is MediaStore's authority, so the activity's lookup of EXTERNAL_CONTENT_URI/7
        // resolves to Gallery.
        Robolectric.setupContentProvider(Gallery.class, "media");
        // The activity must already have started its pick intent; this consumes that intent.
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The old URL is kept so the wait below ends only when the upload has stored a new one.
        String before = UserInfo.getInstance().getWxQrcode();
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
        waitFor(() -> !UserInfo.getInstance().getWxQrcode().equals(before));
        assertEquals("更新收款码成功！", ShadowToast.getTextOfLatestToast());
        String url = UserInfo.getInstance().getWxQrcode();
        // The stored URL must be /upload/qrcode/<uid>_<digits>.png on a lowercase host. The URL is
        // passed as the failure message.
        assertTrue(url, url.matches("http://[a-z.]+/upload/qrcode/" + uid + "_\\d+\\.png"));
        return url;
    }

    @Test
    public void tabsWithdrawalsAndQrUpload() throws Exception {
        // 11.88 becomes 8.88 after the Alipay withdrawal of 3, then 5.88 after the WeChat one.
        WithdrawActivity withdraw = rechargeAndWithdraw(R.id.price10_tv); // 11.88
        TabLayout tabs = (TabLayout) withdraw.findViewById(R.id.title_tl);
        assertEquals("支付宝", tabs.getTabAt(0).getText().toString());
        assertEquals("微信", tabs.getTabAt(1).getText().toString());
        withdraw.findViewById(R.id.explain_tixian_tv).performClick();
        assertEquals(ExplainActivity.class.getName(), shadowOf(withdraw).getNextStartedActivity().getComponent().getClassName());

        View zfb = page(withdraw, R.id.zfb_commit_btn);
        type(zfb, R.id.zfb_count_ed, "member@example.com");
        type(zfb, R.id.zfb_name_ed, "张三");
        type(zfb, R.id.hint_jine_tv, "3");
        zfb.findViewById(R.id.zfb_commit_btn).performClick();
        // hint_cishu_tv counts the withdrawals left today: 3 before, 2 after one success.
        waitFor(() -> text(zfb, R.id.hint_cishu_tv).equals("2"));
        assertEquals("您的提现申请已提交，请耐心等待到账！", ShadowToast.getTextOfLatestToast());
        // 11.88 - 3 = 8.88, checked both in the app's UserInfo and on the server.
        assertEquals(8.88f, UserInfo.getInstance().getBalance(), 0.001f);
        assertEquals(8.88f, StandInServer.balance(uid), 0.001f);
        // Submitting also saves the Alipay account and name with a POST to user_alipay.
        assertTrue(StandInServer.requests().contains("POST http://api.example/cgi/api.ashx/user_alipay"));

        // the first visit to 微信 asks for the QR code
        tabs.getTabAt(1).select();
        Intent intent = shadowOf(withdraw).getNextStartedActivity();
        assertEquals(WxQrActivity.class.getName(), intent.getComponent().getClassName());
        WxQrActivity wxQr = Robolectric.buildActivity(WxQrActivity.class, intent).setup().get();
        wxQr.findViewById(R.id.veteran_btn).performClick();
        pickQr(wxQr);
        // The QR activity finishes once the upload succeeds.
        assertTrue(wxQr.isFinishing());
        tabs.getTabAt(0).select();
        tabs.getTabAt(1).select();
        // Switching away and back starts nothing, because a QR code is now held.
        assertNull(shadowOf(withdraw).getNextStartedActivity());

        View wx = page(withdraw, R.id.wx_commit_btn);
        type(wx, R.id.hint_jine_tv, "3");
        wx.findViewById(R.id.wx_commit_btn).performClick();
        // The count falls from 2 to 1, so both tabs draw on one daily allowance.
        waitFor(() -> text(wx, R.id.hint_cishu_tv).equals("1"));
        assertEquals(5.88f, StandInServer.balance(uid), 0.001f);
        // WeChat withdrawals go to the same endpoint, marked TiXianType=weixin.
        assertTrue(StandInServer.requests().stream().anyMatch(r -> r.contains("/insert_userTiXian?userid=" + uid)
                && r.contains("TiXianType=weixin")));

        // a new QR code replaces it
        wx.findViewById(R.id.qr_iv).performClick();
        // Clicking the QR image started UpdateQrActivity, which is built from that intent.
        intent = shadowOf(withdraw).getNextStartedActivity();
        UpdateQrActivity update = Robolectric.buildActivity(UpdateQrActivity.class, intent).setup().get();
        update.findViewById(R.id.update_wxqr_tv).performClick();
        String newQr = pickQr(update);
        waitFor(() -> StandInServer.requests().contains("GET " + newQr)); // shown: the image loads
    }

    /** A failed update of the Alipay details, then withdrawals the server refuses (10 went elsewhere): nothing changes. */
    @Test
    public void failedAndRefusedWithdrawals() throws Exception {
        WithdrawActivity withdraw = rechargeAndWithdraw(R.id.price10_tv); // 11.88
        View zfb = page(withdraw, R.id.zfb_commit_btn);
        type(zfb, R.id.zfb_count_ed, "member@example.com");
        type(zfb, R.id.zfb_name_ed, "张三");
        // With the network off, the submit fails locally with the network-error toast, and nothing
        // is deducted.
        network(false);
        submit(zfb, R.id.zfb_commit_btn, "网络异常，提交失败！");
        network(true);
        // This request withdraws 10 directly on the server, leaving it 1.88, less than the 3 the
        // page asks for.
        HttpUtils.fetchText("http://api.example/cgi/api.ashx/insert_userTiXian?userid=" + uid + "&money=10");
        submit(zfb, R.id.zfb_commit_btn, "提现申请失败！");
        // Setting a QR URL gets the WeChat page past its QR check, so its request reaches the
        // server.
        UserInfo.getInstance().setWxQrcode("http://api.example/img/face/1.png");
        submit(page(withdraw, R.id.wx_commit_btn), R.id.wx_commit_btn, "提现申请失败！");
        // Neither the failure nor the refusals touched the locally held 11.88.
        assertEquals(11.88f, UserInfo.getInstance().getBalance(), 0.001f);
    }

    /** Asks for 3 and waits for the answer: the toast, and the count of withdrawals left unchanged. */
    private static void submit(View page, int commitId, String toast) throws Exception {
        type(page, R.id.hint_jine_tv, "3");
        page.findViewById(commitId).performClick();
        // The submit shows a progress dialog. Its closing marks the server's answer.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // The allowance stays at 3 because no withdrawal was recorded.
        assertEquals("3", text(page, R.id.hint_cishu_tv));
    }

    /** A picked image the gallery has no row for: the progress goes and the cursor is closed. */
    @Test
    public void pickWithoutRow() throws Exception {
        // With no path, the provider returns an empty cursor.
        Gallery.path = null;
        Robolectric.setupContentProvider(Gallery.class, "media");
        // Both activities open the picker. Each pick intent is consumed in the loop below.
        UpdateQrActivity update = Robolectric.buildActivity(UpdateQrActivity.class).setup().get();
        update.findViewById(R.id.update_wxqr_tv).performClick();
        WxQrActivity wxQr = Robolectric.buildActivity(WxQrActivity.class).setup().get();
        wxQr.findViewById(R.id.veteran_btn).performClick();
        for (Activity activity : new Activity[]{update, wxQr}) {
            shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivity(), Activity.RESULT_OK,
                    new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "7")));
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
            // The activity must close the empty cursor it got back.
            assertTrue(Gallery.cursor.isClosed());
        }
    }

    private static void commit(View page, int commitId, String toast) {
        // These checks run without a server round trip, so the toast is already there after the
        // click.
        page.findViewById(commitId).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withdrawalChecks() throws Exception {
        // 1.88 + 100 = 101.88, well above the 50 cap, so the cap rather than the balance limits
        // the amount.
        WithdrawActivity withdraw = rechargeAndWithdraw(R.id.price100_tv); // 101.88
        View zfb = page(withdraw, R.id.zfb_commit_btn);
        View wx = page(withdraw, R.id.wx_commit_btn);
        // The checks run in order: account, then real name, then an amount, then the minimum of 3.
        // Each blank field stops the submit before the next check.
        commit(zfb, R.id.zfb_commit_btn, "请输入您的支付宝账号！");
        type(zfb, R.id.zfb_count_ed, "member@example.com");
        commit(zfb, R.id.zfb_commit_btn, "请输入您的支付宝真实姓名！");
        type(zfb, R.id.zfb_name_ed, "张三");
        commit(zfb, R.id.zfb_commit_btn, "请输入您的提现金额！");
        type(zfb, R.id.hint_jine_tv, "2");
        commit(zfb, R.id.zfb_commit_btn, "您输入的提现金额少于3元！");
        // at most 50 at a time, in cents
        zfb.findViewById(R.id.all_tixian_tv).performClick();
        // all_tixian_tv fills in the capped 50.0 even though 101.88 is held.
        assertEquals("50.0", text(zfb, R.id.hint_jine_tv));
        type(zfb, R.id.hint_jine_tv, "60");
        assertEquals("50.0", text(zfb, R.id.hint_jine_tv));
        type(zfb, R.id.hint_jine_tv, "3.456");
        // Digits past the second decimal are dropped, not rounded: 3.456 becomes 3.45.
        assertEquals("3.45", text(zfb, R.id.hint_jine_tv));
        EditText upTo500 = new EditText(withdraw); // a limit of 100 or more keeps three digits below it
        MoneyTextLimiter.addMoneyLimit(upTo500, 500);
        upTo500.setText("123");
        assertEquals("123", upTo500.getText().toString());
        // No QR code has been uploaded in this test, so the WeChat page refuses before sending.
        commit(wx, R.id.wx_commit_btn, "请更新您的微信收款码！");

        // three a day
        for (int left = 2; left >= 0; left--) {
            type(zfb, R.id.hint_jine_tv, "3");
            zfb.findViewById(R.id.zfb_commit_btn).performClick();
            // The count is copied to a final local so the lambda can capture it.
            String count = String.valueOf(left);
            waitFor(() -> text(zfb, R.id.hint_cishu_tv).equals(count));
        }
        commit(zfb, R.id.zfb_commit_btn, "您今日可提现次数已达上限，请明日再提现！");
        // The WeChat tab is refused too, since the allowance is shared.
        commit(wx, R.id.wx_commit_btn, "您今日可提现次数已达上限，请明日再提现！");
        assertEquals(3, StandInServer.requests().stream().filter(r -> r.contains("/insert_userTiXian?userid=" + uid + "&")).count());
        // Three withdrawals of 3: 101.88 - 9 = 92.88.
        assertEquals(92.88f, StandInServer.balance(uid), 0.001f);
    }
}
