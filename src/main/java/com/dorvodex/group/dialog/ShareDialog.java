/*
 * Shares the app's download link: two buttons send it as a WeChat webpage message to a chat or to
 * Timeline, one copies it to the clipboard, and one closes. The constructor builds a single
 * WXMediaMessage with a 60 dp icon thumbnail and a single Req, and onClick fills in title,
 * description and scene before each send, so both WeChat buttons share those objects. Every click,
 * close included, ends by dismissing the progress dialog and closing this dialog.
 */
package com.dorvodex.group.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.dorvodex.R;
import com.dorvodex.dialog.BaseDialog;
import com.dorvodex.model.HongbaoSettings;
import com.dorvodex.util.CommonUtil;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.mm.sdk.modelmsg.WXWebpageObject;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * 微信分享
 *
 */

public class ShareDialog extends BaseDialog implements View.OnClickListener {
    private Activity activity;
    private ClipboardManager clipboard;
    private boolean shared;
    private ProgressDialog progressDialog;
    private IWXAPI wxApi;
    private WXMediaMessage mediaMessage;
    /**
     * Reused for every send; its transaction id is fixed once, at construction time.
     */
    private SendMessageToWX.Req request;
    private String shareTitle;
    private String shareDesc;

    public ShareDialog(final Activity activity) {
        super(activity, R.layout.dialog_group_share);
        this.activity = activity;
        setSize(CommonUtil.dpToPx(activity, 320), CommonUtil.dpToPx(activity, 400));
        findViewById(R.id.close_iv).setOnClickListener(this);
        findViewById(R.id.wx_iv).setOnClickListener(this);
        findViewById(R.id.coshow_iv).setOnClickListener(this);
        findViewById(R.id.copy_iv).setOnClickListener(this);

        shareTitle = "土豪红包群，快来和我一起玩！";
        shareDesc = "下载登录就送红包，最高可得88.88元！！！";
        Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), R.mipmap.icon);
        // Scaled to 60 dp before it becomes the thumbnail of the shared page.
        bmp = CommonUtil.scaleBitmap(bmp,CommonUtil.dpToPx(activity,60));

        // The API object and its registration both use the WeChat app id from HongbaoSettings;
        // when isEmpty reports that id as empty, the two WeChat buttons are hidden below, so of
        // these four only copy and close remain.
        wxApi = WXAPIFactory.createWXAPI(activity, HongbaoSettings.getInstance(activity).getWxAppId());
        wxApi.registerApp(HongbaoSettings.getInstance(activity).getWxAppId());
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = HongbaoSettings.getInstance(activity).getDownloadUrl();
        mediaMessage = new WXMediaMessage(webpage);
        mediaMessage.setThumbImage(bmp);

        request = new SendMessageToWX.Req();
        request.transaction = String.valueOf(System.currentTimeMillis());

        clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);

        ImageView wxShareBtn = (ImageView) findViewById(R.id.wx_iv);
        wxShareBtn.setOnClickListener(this);
        ImageView coShowShareBtn = (ImageView) findViewById(R.id.coshow_iv);
        coShowShareBtn.setOnClickListener(this);

        if (CommonUtil.isEmpty((Object) HongbaoSettings.getInstance(activity).getWxAppId())) {
            wxShareBtn.setVisibility(View.GONE);
            coShowShareBtn.setVisibility(View.GONE);
        }

        findViewById(R.id.copy_iv).setOnClickListener(this);

        findViewById(R.id.close_iv).setOnClickListener(this);

        // Cannot be dismissed by touching outside; it is shown when a WeChat send starts.
        progressDialog = new ProgressDialog(activity);
        progressDialog.setMessage("正在分享中...");
        progressDialog.setCanceledOnTouchOutside(false);

    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.wx_iv) {
            progressDialog.show();
            mediaMessage.title = shareTitle;
            mediaMessage.description = shareDesc;
            request.message = mediaMessage;
            request.scene = SendMessageToWX.Req.WXSceneSession;
            wxApi.sendReq(request);
            shared = true;
        } else if (viewId == R.id.coshow_iv) {
            progressDialog.show();
            // Timeline gets title and description swapped, so the description text is what appears
            // as the title.
            mediaMessage.title = shareDesc;
            mediaMessage.description = shareTitle;
            request.message = mediaMessage;
            request.scene = SendMessageToWX.Req.WXSceneTimeline;
            wxApi.sendReq(request);
            shared = true;
        } else if (viewId == R.id.copy_iv) {
            // Copies the same download URL that serves as the webpage link, under the label
            // share_url.
            ClipData clip = ClipData.newPlainText("share_url", HongbaoSettings.getInstance(activity).getDownloadUrl());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(activity, "分享链接已复制！", Toast.LENGTH_SHORT).show();
        }else if(viewId==R.id.close_iv){
        }
        // Every branch reaches this point, so the progress dialog is dismissed in the same call
        // that showed it, and this dialog closes after any click.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        close();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

    }
}
