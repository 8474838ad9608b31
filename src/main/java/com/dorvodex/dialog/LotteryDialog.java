package com.dorvodex.dialog;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import com.analytics.tracker.Analytics;
import com.dorvodex.R;
import com.dorvodex.model.HongbaoSettings;
import com.dorvodex.util.CommonUtil;
import com.dorvodex.util.HttpUtils;

import java.io.File;

public class LotteryDialog extends BaseDialog {
    public LotteryDialog(final Context context) {
        super(context, R.layout.dialog_lottery);
        // Fixed 270 x 410 dp, replacing the 80%-width size set by BaseDialog.
        setSize(CommonUtil.dpToPx(context, 270f), CommonUtil.dpToPx(context, 410f));
        findViewById(R.id.download_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no lottery URL the click does nothing and the dialog stays open.
                if (!CommonUtil.isEmpty(HongbaoSettings.getInstance(context).getLotteryUrl())) {
                    Analytics.onEvent("点击", "下载-彩票");
                    Toast.makeText(context, "开始下载...", Toast.LENGTH_SHORT).show();
                    // The file is named after the URL's last path segment, e.g.
                    // ".../files/game.apk" is saved as "game.apk" in the download dir.
                    final String savePath = CommonUtil.getDownloadDir(context) + "/" + HongbaoSettings.getInstance(context).getLotteryUrl().substring(HongbaoSettings.getInstance(context).getLotteryUrl().lastIndexOf('/') + 1);
                    HttpUtils.downloadFileCached(HongbaoSettings.getInstance(context).getLotteryUrl(), savePath, new HttpUtils.ResultCallback<File>() {
                        @Override
                        public void onSuccess(File result) {
                            CommonUtil.installApk(context, savePath);
                        }

                        @Override
                        public void onError(Exception e) {
                        }
                    });
                    // Closes at once while the download continues. The installer opens on success;
                    // errors are ignored.
                    close();
                }
            }
        });
    }
}
