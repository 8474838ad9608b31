package com.dorvodex.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;

import org.json.JSONException;
import org.json.JSONObject;

import com.analytics.tracker.Analytics;
import com.dorvodex.R;
import com.dorvodex.dialog.BaseDialog;
import com.dorvodex.model.HongbaoSettings;

/**
 * Fetches the update JSON, stores the remote settings it carries, offers an update when the remote
 * versionCode is higher, then downloads, checks and installs the apk.
 */
public class UpdateManager {
	private Activity activity;
	private VersionInfo versionInfo;
	private ProgressDialog progressDialog;
	private boolean downloadRetried;
	// 0: update info loaded, 1: download progress, 2: download finished, 3: update failed
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// The share message goes to the clipboard on every successful check, whether or
				// not an update is offered.
				if (!CommonUtil.isEmpty(HongbaoSettings.getInstance(activity).getShareMessage())) {
					ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
					clip.setPrimaryClip(ClipData.newPlainText("command", HongbaoSettings.getInstance(activity).getShareMessage()));
				}
				if (versionInfo.versionCode > CommonUtil.getVersionCode(activity)) {
					HongbaoSettings.getInstance(activity).setUpdateOffered(true);
					new UpdateDialog(activity).show();
				} else {
					HongbaoSettings.getInstance(activity).setUpdateChecked(true);
					// isUpdateInstall is set just before installing. If the next check finds no
					// newer version, the install is counted once and the flag cleared.
					if ((Boolean) PrefsUtil.getDefaultPref(activity, "isUpdateInstall", 2)) {
						Analytics.onEvent("版本更新", "更新完成");
						PrefsUtil.putDefaultPref(activity, "isUpdateInstall", false, 2);
					}
				}
				break;
			case 1:
				progressDialog.setProgress((Integer) msg.obj);
				break;
			case 2:
				Analytics.onEvent("版本更新", "下载完成");
				PrefsUtil.putDefaultPref(activity, "isUpdateInstall", true, 2);
				CommonUtil.installApk(activity, (String) msg.obj);
				if(progressDialog!=null) progressDialog.dismiss();
				// The activity finishes right after the installer is launched.
				activity.finish();
				break;
			case 3:
				Toast.makeText(activity, "更新版本出错了！！！", Toast.LENGTH_SHORT).show();
				if(progressDialog!=null) progressDialog.dismiss();
				HongbaoSettings.getInstance(activity).setUpdateChecked(true);
				HongbaoSettings.getInstance(activity).setUpdateOffered(false);
				int updateFailVersion = (Integer) PrefsUtil.getDefaultPref(activity, "updateFailVersion", 0);
				// updateFailVersion keeps the highest version that failed, so each version's
				// failure is reported to analytics only once.
				if (versionInfo.versionCode > updateFailVersion) {
					PrefsUtil.putDefaultPref(activity, "updateFailVersion", versionInfo.versionCode, 0);
					Analytics.onEvent("版本更新", "更新出错");
				}
				break;
			}
			return true;
		}
	});

	class UpdateDialog extends BaseDialog {
		public UpdateDialog(final Context context) {
			super(context, R.layout.dialog_update);
			Analytics.onEvent("版本更新", "提示更新");
			TextView descTv = (TextView) findViewById(R.id.desc_tv);
			descTv.setText(versionInfo.desc);
			descTv.setMovementMethod(ScrollingMovementMethod.getInstance());
			findViewById(R.id.update_btn).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Analytics.onEvent("版本更新", "点击更新");
					progressDialog = new ProgressDialog(context);
					progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progressDialog.setTitle("更新进度");
					progressDialog.setCancelable(false);
					progressDialog.setMax(100);
					progressDialog.setProgress(0);
					progressDialog.show();
                    // The apk is saved as appKey_versionName.apk in the download dir.
                    downloadApk(context, versionInfo.apkUrl, CommonUtil.getDownloadDir(context)+ "/"+ versionInfo.apkFileName);
					close();
				}
			});

		}
	}

	public static void start(Activity activity) {
		new UpdateManager().checkUpdate(activity);
	}
	
	private void downloadApk(final Context context, String url, final String filePath) {
		HttpUtils.downloadFileCached(url, filePath, new HttpUtils.ProgressCallback<File>() {
			@Override
			public void onProgress(int percent) {
				// At most one progress message is queued, and only for a rising percent, so fast
				// callbacks don't flood the queue.
				if (!handler.hasMessages(1)) {
					if (percent > progressDialog.getProgress()) {
						handler.sendMessage(handler.obtainMessage(1, percent));
					}
				}
			}

			@Override
			public void onSuccess(File result) {
				// The file must parse as a package; otherwise it is deleted and the update counts
				// as failed.
				PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(filePath, 0);
				if (packageInfo == null) {
					result.delete();
					handler.sendEmptyMessage(3);
				} else {
					handler.sendMessage(handler.obtainMessage(2, filePath));
				}
			}

			@Override
			public void onError(Exception e) {
				// the channel package is missing: retry once with the fallback package
				if(!downloadRetried && e instanceof FileNotFoundException) {
					// downloadRetried allows one retry per UpdateManager; the retry writes to the
					// same filePath.
					downloadRetried = true;
					downloadApk(context, HongbaoSettings.getInstance(context).getShareUrl() + context.getString(R.string.appkey)+"_3031.apk", filePath);
				} else {
					handler.sendEmptyMessage(3);
				}
			}
		});
	}

	public void checkUpdate(final Activity activity) {
		this.activity = activity;
		// versionInfo is only set after a successful fetch. While its apk is still downloading, a
		// new check is skipped.
		if(versionInfo!=null && HttpUtils.isDownloading(versionInfo.apkUrl)) return;
		// Both flags stay false until the fetch ends: an error or no newer version sets
		// updateChecked, and showing the dialog sets updateOffered.
		HongbaoSettings.getInstance(activity).setUpdateChecked(false);
		HongbaoSettings.getInstance(activity).setUpdateOffered(false);
		String updateUrl = "http://updates.example/red/update.json";
		if (!HongbaoSettings.getInstance(activity).isQhbApp()) {
			updateUrl = "http://files.example:8090/gg/qhb/json/qhb.update.json";
		}
		HttpUtils.fetchTextAsync(updateUrl, new HttpUtils.ResultCallback<String>() {
			@Override
			public void onSuccess(String result) {
				// Building VersionInfo also writes the remote settings into HongbaoSettings.
				versionInfo = new VersionInfo(activity, result);
				handler.sendEmptyMessage(0);
			}

			@Override
			public void onError(Exception e) {
				HongbaoSettings.getInstance(activity).setUpdateChecked(true);
			}
		});
	}

	class VersionInfo {
		private String desc;
		private String apkUrl;
		private String apkFileName;
		private String versionName;
		private int versionCode;

		/**
		 * getInt, getString and getDouble fields are required. A missing one throws, the rest of
		 * the parsing is skipped, and unset fields keep their defaults; versionCode 0 means no
		 * update is offered.
		 */
		public VersionInfo(Context context, String data) {
			try {
				JSONObject jsonObj = new JSONObject(data);
				String appKey = context.getString(R.string.appkey);
				versionCode = jsonObj.getInt("versionCode");
				versionName = jsonObj.getString("versionName");
				desc = jsonObj.getString("desc");
				HongbaoSettings.getInstance(context).setDownloadUrl(jsonObj.getString("url"));
				String channel = CommonUtil.getMetaData(context, "QHB_CHANNEL");
				// apkUrl uses the shareUrl stored before this parse; the new shareUrl is written
				// only afterwards.
				apkUrl = HongbaoSettings.getInstance(context).getShareUrl() + appKey + "_" + channel + ".apk";
				apkFileName = appKey + "_"+versionName + ".apk";
				HongbaoSettings.getInstance(context).setShareUrl(jsonObj.getString("shareUrl"));
				HongbaoSettings.getInstance(context).setGroupId(jsonObj.optString("qqkf"));
				HongbaoSettings.getInstance(context).setPhone(jsonObj.optString("phone"));
				HongbaoSettings.getInstance(context).setUnionPayShown(jsonObj.optBoolean("isUnion"));
				HongbaoSettings.getInstance(context).setQqPayShown(jsonObj.optBoolean("isQQ"));
				HongbaoSettings.getInstance(context).setAlipayShown(jsonObj.optBoolean("isAlipay"));
				HongbaoSettings.getInstance(context).setRewardVisible(jsonObj.optBoolean("isReward"));
				HongbaoSettings.getInstance(context).setSilentMode(jsonObj.optBoolean("isBeans"));
				HongbaoSettings.getInstance(context).setTargetActivity(jsonObj.optString("wxhbName"));
				HongbaoSettings.getInstance(context).setExtraCommand(jsonObj.optString("event"));

				// weixin is "|"-separated. A first entry "yes" shows WeChat pay for all; otherwise
				// it is shown only if some entry equals appKey. E.g. "no|k1|k2" with appKey k2
				// shows it.
				if (!HongbaoSettings.getInstance(context).isQhbApp()) {
					String weixin = jsonObj.optString("weixin");
					if(!CommonUtil.isEmpty(weixin)) {
						String[] weixins = weixin.split("\\|");
						for (int i = 0; i < weixins.length; i++) {
							if (i == 0) {
								if (weixins[i].equals("yes")) {
									HongbaoSettings.getInstance(context).setWxPayShown(true);
									break;
								}
								HongbaoSettings.getInstance(context).setWxPayShown(false);
							}
							if (weixins[i].equals(appKey)) {
								HongbaoSettings.getInstance(context).setWxPayShown(true);
								break;
							}
						}
					}
				} else {
					HongbaoSettings.getInstance(context).setWxPayShown(jsonObj.optBoolean("isWX"));
				}

				// Game rows default to hidden. A first vid entry "all", or any entry equal to this
				// channel, shows them.
				HongbaoSettings.getInstance(context).setGameRowsShown(false);
				String vid = jsonObj.optString("vid");
				if(!CommonUtil.isEmpty(vid)) {
					String[] vids = vid.split("\\|");
					for (int i = 0; i < vids.length; i++) {
						if ((i == 0 && vids[i].equals("all")) || vids[i].equals(channel)) {
							HongbaoSettings.getInstance(context).setGameRowsShown(true);
							break;
						}
					}
				}

				HongbaoSettings.getInstance(context).setUnionPayDiscount((float) jsonObj.getDouble("unionDiscount"));
				HongbaoSettings.getInstance(context).setQqPayDiscount((float) jsonObj.getDouble("qqDiscount"));
				HongbaoSettings.getInstance(context).setAlipayDiscount((float) jsonObj.getDouble("alipayDiscount"));
				HongbaoSettings.getInstance(context).setWxPayDiscount((float) jsonObj.getDouble("wxDiscount"));

				HongbaoSettings.getInstance(context).setSplashIcon(jsonObj.optString("splashIcon"));
				HongbaoSettings.getInstance(context).setSplashUrl(jsonObj.optString("splashUrl"));
				HongbaoSettings.getInstance(context).setShareMessage(jsonObj.optString("command"));
				HongbaoSettings.getInstance(context).setLotteryUrl(jsonObj.optString("lotteryUrl"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
