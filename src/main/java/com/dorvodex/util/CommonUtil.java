/*
 * Groups static helpers used across the app: string emptiness checks, MD5 and URL coding, screen
 * metrics, package and meta-data lookups, a per-install id and order numbers, file and install
 * intents, clipboard hand-offs to WeChat and QQ, and bitmap scaling. Only getOpenId keeps a value
 * between calls, storing its generated id through PrefsUtil under the key openId so that later
 * calls return the same id.
 */
package com.dorvodex.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.dorvodex.group.model.UserInfo;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

public class CommonUtil {

    public static boolean isEmpty(CharSequence text) {
        // Null and zero length count as empty; unlike the Object overload, a blank string such as
        // " " does not.
        return text == null || text.length() == 0;
    }

    /** null、空白串，以及JSON里的空值"null"都算空 */
    public static boolean isEmpty(Object obj) {
        // Works on any object through toString: " " and "null" are empty, but " null " is not,
        // because only the blank check trims.
        return obj == null || obj.toString().trim().length() == 0 || "null".equals(obj.toString());
    }

    /** 小写十六进制的MD5 */
    public static String md5(String text) {
        try {
            // The 16-byte digest becomes 32 hex characters.
            byte[] bytes = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
            StringBuilder builder = new StringBuilder();
            for (byte b : bytes) {
                builder.append(String.format("%02x", b & 0xff));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Both checked exceptions are rethrown unchecked because MD5 and UTF-8 are required on
            // every Java platform.
            throw new RuntimeException(e);
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String urlEncode(String text) {
        try {
            // Uses form encoding, so a space becomes "+" rather than "%20".
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static String urlDecode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the truncating cast rounds to the nearest pixel: 1 dp at density 1.5
        // gives 1.5 + 0.5 = 2.0, so 2 px.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isSdkAtLeast(int level) {
        return Build.VERSION.SDK_INT >= level;
    }

    public static String formatNow(String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date());
    }

    /** 读取application节点下的meta-data */
    public static String getMetaData(Context context, String name) {
        try {
            Object value = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.get(name);
            // Non-string values such as integers are returned as their String.valueOf text; a key
            // that is absent gives null.
            return value == null ? null : String.valueOf(value);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns 0 if the app's own package cannot be found.
            return 0;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static String getDeviceId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** 本机用户标识：首次生成后保存在配置里 */
    public static String getOpenId(Context context) {
        // Type code 1 reads a String, which is null when nothing has been stored yet.
        String openId = (String) PrefsUtil.getDefaultPref(context, "openId", 1);
        if (isEmpty(openId)) {
            // A random UUID without its 4 dashes leaves 32 hex characters.
            openId = UUID.randomUUID().toString().replace("-", "");
            PrefsUtil.putDefaultPref(context, "openId", openId, 1);
        }
        return openId;
    }

    /** 订单号：当前时间 + MD5(设备ID + 时间戳 + 随机数) */
    public static String createOrderNo(Context context) {
        // A 14-digit timestamp followed by 32 hex characters, so 46 characters in all; the random
        // number keeps two calls in the same millisecond from matching.
        return formatNow("yyyyMMddHHmmss")
                + md5(getDeviceId(context) + System.currentTimeMillis() + new Random().nextInt(Integer.MAX_VALUE));
    }

    public static String getAlipayName(Context context) {
        return UserInfo.getInstance().getAlipayName();
    }

    public static String getSdcardPath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static String getDownloadDir(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
    }

    public static void installApk(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /** 按扩展名的类型打开文件 */
    public static void openFile(Context context, String path) {
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(path)).toString()));
        Intent intent = new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(new File(path)), type == null ? "*/*" : type)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void copyText(Context context, String text) {
        ClipboardManager clip = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clip.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /** 复制客服微信号，并打开微信去添加 */
    public static void contactService(Context context, String wechatId) {
        copyText(context, wechatId);
        // Returns null when WeChat is not installed, which selects the second message; the id has
        // already been copied in either case.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
        if (intent != null) {
            Toast.makeText(context, "客服微信号“" + wechatId + "”已复制，请在微信中添加好友", Toast.LENGTH_LONG).show();
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            Toast.makeText(context, "客服微信号“" + wechatId + "”已复制，请安装微信后添加好友", Toast.LENGTH_LONG).show();
        }
    }

    /** 用QQ打开群资料页加群；没有QQ时复制群号 */
    public static void joinGroup(Context context, String groupId) {
        // With QQ installed it opens the group card through an mqqapi URI with groupId as uin;
        // otherwise it only copies the number.
        if (isAppInstalled(context, "com.tencent.mobileqq")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(
                    "mqqapi://card/show_pslcard?src_type=internal&version=1&card_type=group&source=qrcode&uin=" + groupId));
            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } else {
            copyText(context, groupId);
            Toast.makeText(context, "QQ群号“" + groupId + "”已复制，请在QQ中搜索加群", Toast.LENGTH_LONG).show();
        }
    }

    public static boolean isScrolledToBottom(RecyclerView recyclerView) {
        // Direction 1 means downward; false means nothing more lies below, which also holds for a
        // list too short to scroll.
        return !recyclerView.canScrollVertically(1);
    }

    /** 等比缩放，使长边为size */
    public static Bitmap scaleBitmap(Bitmap bitmap, int size) {
        // Scales by the longer side: a 200x100 bitmap with size 120 gives scale 0.6 and a 120x60
        // result.
        float scale = (float) size / Math.max(bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }
}
