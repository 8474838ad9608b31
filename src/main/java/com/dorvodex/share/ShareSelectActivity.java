/*
 * Shows a share sheet for the app's download URL. onCreate reads the title, description and
 * isService flag from the launching intent, registers a WeChat API handle with the app id from
 * HongbaoSettings, and hides both WeChat rows when that id is empty. A tap in onClick either
 * builds a web-page message through shareToWx or copies the URL to the clipboard. Every click,
 * including cancel, then closes the activity.
 */
package com.dorvodex.share;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.dorvodex.R;
import com.dorvodex.activity.BaseActivity;
import com.dorvodex.model.HongbaoSettings;
import com.dorvodex.util.CommonUtil;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 分享下载链接：微信好友、朋友圈或复制链接。isService 为抢红包服务刚开启时弹出
 */
public class ShareSelectActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Created once in onCreate; shareToWx sends every request through this handle.
     */
    private IWXAPI wxApi;
    private String shareTitle;
    private String shareDesc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_select);
        shareTitle = getIntent().getStringExtra("title");
        shareDesc = getIntent().getStringExtra("des");
        // The service hint is shown only when the caller passes isService=true, since a missing
        // extra reads as false.
        findViewById(R.id.service_tv).setVisibility(getIntent().getBooleanExtra("isService", false) ? View.VISIBLE : View.GONE);

        String appId = HongbaoSettings.getInstance(this).getWxAppId();
        wxApi = WXAPIFactory.createWXAPI(this, appId);
        wxApi.registerApp(appId);
        // The cast picks the isEmpty(Object) overload, so a null, blank or literal "null" id hides
        // both WeChat rows.
        if (CommonUtil.isEmpty((Object) appId)) {
            findViewById(R.id.wx_lin).setVisibility(View.GONE);
            findViewById(R.id.coshow_lin).setVisibility(View.GONE);
        }

        findViewById(R.id.wx_lin).setOnClickListener(this);
        findViewById(R.id.coshow_lin).setOnClickListener(this);
        findViewById(R.id.copy_lin).setOnClickListener(this);
        findViewById(R.id.cancel_tv).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.wx_lin) {
            // 好友里标题和描述都显示
            shareToWx(SendMessageToWX.Req.WXSceneSession, shareTitle, shareDesc);
        } else if (id == R.id.coshow_lin) {
            // 朋友圈只显示标题，用描述做标题
            shareToWx(SendMessageToWX.Req.WXSceneTimeline, shareDesc, shareTitle);
        } else if (id == R.id.copy_lin) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("share_url", HongbaoSettings.getInstance(this).getDownloadUrl()));
            Toast.makeText(this, "分享链接已复制！", Toast.LENGTH_SHORT).show();
        }
        // Runs after every branch, so cancel_tv, which matches none of the ids above, just closes
        // the sheet.
        finish();
    }

    private void shareToWx(int scene, String title, String description) {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = HongbaoSettings.getInstance(this).getDownloadUrl();
        WXMediaMessage mediaMessage = new WXMediaMessage(webpage);
        mediaMessage.title = title;
        mediaMessage.description = description;
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.icon);
        // The launcher icon is scaled so its longer side is 60 dp; at density 2 that is
        // (int)(60*2+0.5) = 120 px.
        mediaMessage.setThumbImage(CommonUtil.scaleBitmap(bmp, CommonUtil.dpToPx(this, 60)));

        SendMessageToWX.Req request = new SendMessageToWX.Req();
        // The current time in milliseconds serves as the request's transaction tag.
        request.transaction = String.valueOf(System.currentTimeMillis());
        request.message = mediaMessage;
        request.scene = scene;
        wxApi.sendReq(request);
    }
}
