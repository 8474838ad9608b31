/*
 * Hosts a single WebView screen that opens a URL taken from the launching intent, shows load
 * progress with a pull-to-refresh spinner, plays page video fullscreen, hands links that are not
 * http(s) to other apps, and queues file downloads through the system DownloadManager. Every back
 * press and both header buttons go through handleBack, which first leaves fullscreen, then walks
 * web history, then returns to the initial URL, then needs a second press to exit. The static
 * downloadManager and downloadingUrl are shared with the static DownloadReceiver, which opens the
 * finished file and clears downloadingUrl. loadedUrl records the first page of the current session
 * and acts as the floor for history navigation.
 */
package com.dorvodex.activity;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvodex.R;
import com.dorvodex.util.CommonUtil;

public class WebViewActivity extends BaseActivity {

	/**
	 * Static so DownloadReceiver, which has no activity instance, can reuse it; whichever side
	 * runs first creates it lazily.
	 */
	private static DownloadManager downloadManager;
	/**
	 * Holds one URL: the latest enqueued download, set in startDownload and cleared on
	 * ACTION_DOWNLOAD_COMPLETE, so a repeat request for it meanwhile only shows a toast.
	 */
	private static String downloadingUrl;

	private WebView webView;
	private WebChromeClient chromeClient;
	private ProgressDialog loadingDialog;
	private SwipeRefreshLayout refreshLayout;
	private LinearLayout loadingLayout;
	private ImageView closeImage;

	/**
	 * initialUrl comes from the "url" extra and startUrl from "start_url"; loadedUrl is the first
	 * URL seen while it was null, used as the back-navigation floor.
	 */
	private String title, startUrl, initialUrl, loadedUrl;
	/**
	 * customViewShowing tracks fullscreen video; resumeLoadPending is set after a link is handed
	 * to another app so onResume reloads loadedUrl.
	 */
	private boolean customViewShowing, resumeLoadPending;
	/**
	 * exitPending arms the second back press; the "isExit" extra can start it true, so the first
	 * back press at the root finishes at once.
	 */
	private boolean exitPending, downloadDialogEnabled;

	private void initViews() {
		findViewById(R.id.back_lin).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleBack();
			}
		});

		((TextView) findViewById(R.id.name_tv)).setText(title);
		closeImage = (ImageView) findViewById(R.id.close_iv);
		closeImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				handleBack();
			}
		});
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh_srl);
		// The 100dp pull distance is converted to pixels, e.g. 150 px at density 1.5.
		refreshLayout.setDistanceToTriggerSync(dpToPx(this, 100));
		refreshLayout.setColorSchemeResources(R.color.colorPrimaryDark);
		refreshLayout.measure(0, 0);
		// Starts refreshing; onProgressChanged switches it off once progress reaches 90.
		refreshLayout.setRefreshing(true);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

			@Override
			public void onRefresh() {
				refreshLayout.setRefreshing(true);
				// The reload drives onProgressChanged, which turns the spinner off again at 90%
				// progress.
				webView.reload();
			}
		});
	}


	/**
	 * Must run after initViews, because the chrome client installed here reads refreshLayout on
	 * its first progress callback.
	 */
	private void initWebView() {
		startUrl = getIntent().getStringExtra("start_url");

		if (downloadManager == null) {
			downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
		}
		webView = (WebView) findViewById(R.id.main_wv);
		// Scale 1 together with overview mode and wide viewport makes pages open zoomed out to the
		// screen width.
		webView.setInitialScale(1);

		WebSettings settings = webView.getSettings();
		settings.setLoadWithOverviewMode(true);
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setDisplayZoomControls(false);
		settings.setUseWideViewPort(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setAllowFileAccess(true);
		settings.setDomStorageEnabled(true);
		settings.setDefaultTextEncodingName("UTF-8");
		settings.setAllowContentAccess(true);
		settings.setDatabaseEnabled(true);
		// Web database and geolocation stores both live under the app cache directory.
		settings.setDatabasePath(getCacheDir().getAbsolutePath() + "/webdb");

		settings.setGeolocationEnabled(true);
		settings.setGeolocationDatabasePath(getCacheDir().getAbsolutePath() + "/webgeodb");

		loadingLayout = (LinearLayout) findViewById(R.id.loading);
		loadingLayout.setVisibility(View.GONE);
		webView.setWebViewClient(new PageLoadClient());
		chromeClient = new FullscreenChromeClient();
		webView.setWebChromeClient(chromeClient);
		webView.setDownloadListener(new DownloadStarter());

		// A start_url, when given, is shown first; handleBack later swaps it for initialUrl.
		if (startUrl == null) {
			webView.loadUrl(initialUrl);
		} else {
			webView.loadUrl(startUrl);
		}
	}


	private void handleBack() {
		if (customViewShowing) {
			chromeClient.onHideCustomView();

		} else if (webView.canGoBack() && !webView.getUrl().equals(loadedUrl)) {
			webView.goBack();

		} else {
			if (startUrl != null) {
				// Clearing loadedUrl lets PageLoadClient record initialUrl as the new floor as
				// soon as it starts loading.
				startUrl = null;
				loadedUrl = null;
				webView.loadUrl(initialUrl);

			} else if (!exitPending) {
				exitPending = true;
				Toast.makeText(this, "再按一次返回键退出程序！", Toast.LENGTH_SHORT).show();

				// Disarms exitPending after 2000 ms, so only a second press within two seconds
				// reaches finish().
				webView.postDelayed(new Runnable() {

					@Override
					public void run() {
						exitPending = false;
					}
				}, 2000);
			} else {
				finish();
			}
		}
	}


	/**
	 * Values at or below zero are cast without scaling; positive ones are multiplied by density
	 * and rounded, e.g. 100dp at density 2.0 gives 200.
	 */
	public int dpToPx(Context context, float dp) {
		return dp <= 0 ? (int) dp : Math.round(context.getResources().getDisplayMetrics().density * dp);
	}

	/*****************
	 * 
	 * 回调重写
	 * 
	 *****************/

	@Override
	public void onBackPressed() {
		handleBack();
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_webview);

		Intent intent = getIntent();
		title = intent.getStringExtra("name");
		initialUrl = intent.getStringExtra("url");
		exitPending = intent.getBooleanExtra("isExit", false);
		// The download confirmation dialog is on unless the extra turns it off.
		downloadDialogEnabled = intent.getBooleanExtra("isDownloadDialog", true);

		initViews();
		initWebView();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		webView.removeAllViews();
		webView.destroy();
	}


	@Override
	protected void onResume() {
		super.onResume();
		// The WebView pause and resume calls are guarded to API 11 and above.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.onResume();
		}
		// Set by shouldOverrideUrlLoading after launching another app; coming back dismisses the
		// blocking dialog and reloads the recorded first page.
		if (resumeLoadPending) {
			resumeLoadPending = false;
			if (loadingDialog != null) {
				loadingDialog.dismiss();
			}
			webView.loadUrl(loadedUrl);
		}
	}


	@Override
	protected void onStop() {
		super.onStop();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			// Paused in onStop rather than onPause, so the page keeps running while only partly
			// covered.
			webView.onPause();
		}
	}

	class PageLoadClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			// Only the first URL is kept; both callbacks check so whichever fires first while
			// loadedUrl is null sets it.
			if (loadedUrl == null) {
				loadedUrl = url;
			}
		}


		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			if (loadedUrl == null) {
				loadedUrl = url;
			}
		}


		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning false keeps http and https navigation inside the WebView.
			if ((url.startsWith("http://") || url.startsWith("https://"))) {
				return false;

			} else {
				// 非 http(s) 链接交给外部应用打开，返回后重新加载当前页
				if (!resumeLoadPending) {
					// A non-cancelable dialog covers the page until onResume dismisses it.
					loadingDialog = ProgressDialog.show(WebViewActivity.this, null, "正在加载中...");
					loadingDialog.setCancelable(false);
					try {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						// The flag is set only after startActivity returns; if it throws, for
						// example when no app handles the scheme, the dialog is dismissed and the
						// flag stays false.
						resumeLoadPending = true;

					} catch (Exception e) {
						e.printStackTrace();
						loadingDialog.dismiss();
					}
				}
				// Returned for every non-web scheme, including those swallowed while
				// resumeLoadPending is set, so the WebView never loads them itself.
				return true;
			}
		}
	}

	class FullscreenChromeClient extends WebChromeClient {

		CustomViewCallback customViewCallback;
		FrameLayout videoContainer;


		/**
		 * Undoes enterFullscreen: portrait orientation, WebView shown, page told its view is
		 * hidden, container emptied and hidden, window fullscreen flag cleared.
		 */
		private void exitFullscreen() {
			customViewShowing = false;

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			if (webView.getVisibility() != View.VISIBLE) {
				webView.setVisibility(View.VISIBLE);
			}
			if (customViewCallback != null) {
				customViewCallback.onCustomViewHidden();
			}
			if (videoContainer != null) {
				videoContainer.setKeepScreenOn(false);
				videoContainer.removeAllViews();
				if (videoContainer.getVisibility() == View.VISIBLE) {
					videoContainer.setVisibility(View.GONE);
				}
				// With the container nulled, a repeated exit skips the container steps.
				videoContainer = null;
			}

			WindowManager.LayoutParams attrs = getWindow().getAttributes();
			// Clears only the FLAG_FULLSCREEN bit and leaves the other window flags as they were.
			attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().setAttributes(attrs);
		}


		/**
		 * Locks to sensor landscape, hides the WebView as INVISIBLE so it keeps its layout, fills
		 * video_fl with the page's view, keeps the screen on and sets the window fullscreen.
		 */
		private void enterFullscreen(View view) {
			customViewShowing = true;

			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			if (webView.getVisibility() == View.VISIBLE) {
				webView.setVisibility(View.INVISIBLE);
			}
			videoContainer = (FrameLayout) findViewById(R.id.video_fl);

			videoContainer.setKeepScreenOn(true);
			videoContainer.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			if (videoContainer.getVisibility() != View.VISIBLE) {
				videoContainer.setVisibility(View.VISIBLE);
			}

			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}


		@Override
		public void onHideCustomView() {
			exitFullscreen();
		}


		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// Below 90 the spinner is shown; from 90 up it is hidden, so it disappears shortly
			// before the load ends.
			if (newProgress < 90) {
				if (!refreshLayout.isRefreshing()) {
					refreshLayout.setRefreshing(true);
				}

			} else {
				if (refreshLayout.isRefreshing()) {
					refreshLayout.setRefreshing(false);
				}
			}
		}


		@Override
		public void onShowCustomView(View view, CustomViewCallback callback) {
			// Kept so exitFullscreen can tell the page its view was hidden.
			customViewCallback = callback;
			enterFullscreen(view);
		}
	}

	class DownloadStarter implements DownloadListener {


		/**
		 * Saves the file under the app's external "download" directory with the guessed name, and
		 * records the URL before enqueuing.
		 */
		private void startDownload(String downloadUrl, String filename, String mimetype) {
			downloadingUrl = downloadUrl;
			Toast.makeText(WebViewActivity.this, "开始下载...", Toast.LENGTH_SHORT).show();
			DownloadManager.Request request =
			new DownloadManager.Request(Uri.parse(downloadUrl));
			request.setMimeType(mimetype);
			request.setDestinationInExternalFilesDir(WebViewActivity.this, "download", filename);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
				// APK downloads keep the request's default notification setting; all other types
				// keep their notification after completion too.
				if (!mimetype.equals("application/vnd.android.package-archive")) {
					request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
				}
			}
			downloadManager.enqueue(request);
		}


		public float roundToTwoDecimals(float n) {
			return roundToDecimals(n, 2);
		}


		/**
		 * Scales by ten to the power of decimals, rounds and divides back: 1.23456 with 2 gives p
		 * = 100, round(123.456) = 123, result 1.23. Below 1 decimal it rounds to a whole number.
		 */
		public float roundToDecimals(float n, int decimals) {
			float rounded;
			if (decimals < 1) {
				rounded = Math.round(n);
			} else {
				float p = 10;
				for (int i = 1; i < decimals; i++) {
					p *= 10;
				}
				rounded = ((float) Math.round(n * p)) / p;
			}
			return rounded;
		}


		/**
		 * Divides by 1024 until below 1024, up to TB: 1536000 gives 1500 KB, then 1.4648, shown as
		 * "1.46MB". A negative size stays in the first branch, e.g. "-1.0B".
		 */
		public String formatFileSize(double size) {
			String string;
			if (size < 1024) {
				string = roundToTwoDecimals((float) size) + "B";
			} else {
				double i = size / 1024;
				if (i < 1024) {
					string = roundToTwoDecimals((float) i) + "KB";
				} else {
					i = i / 1024;
					if (i < 1024) {
						string = roundToTwoDecimals((float) i) + "MB";
					} else {
						i = i / 1024;
						if (i < 1024) {
							string = roundToTwoDecimals((float) i) + "GB";
						} else {
							i = i / 1024;
							string = roundToTwoDecimals((float) i) + "TB";
						}
					}
				}
			}
			return string;
		}


		@TargetApi(Build.VERSION_CODES.HONEYCOMB)
		@Override
		public void onDownloadStart(final String url, String userAgent, String contentDisposition, final String mimetype,
				long contentLength) {
			// A request for the in-flight URL only shows a toast and enqueues nothing.
			if ((downloadingUrl != null) && downloadingUrl.equals(url)) {
				Toast.makeText(WebViewActivity.this, "正在下载...", Toast.LENGTH_SHORT).show();

			} else {
				// The name comes from the URL, the Content-Disposition header and the mime type.
				final String filename = URLUtil.guessFileName(url, contentDisposition, mimetype);

				if (!downloadDialogEnabled) {
					startDownload(url, filename, mimetype);
					return;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(WebViewActivity.this);
				builder.setTitle("下载文件");
				View layout = View.inflate(WebViewActivity.this, R.layout.download_dialog, null);
				TextView nameView = (TextView) layout.findViewById(R.id.download_name_tv);
				nameView.setText(filename);
				TextView sizeView = (TextView) layout.findViewById(R.id.download_size_tv);
				sizeView.setText(formatFileSize(contentLength));
				TextView pathView = (TextView) layout.findViewById(R.id.download_path_tv);
				// Shows the same directory that startDownload passes to
				// setDestinationInExternalFilesDir.
				pathView.setText(getExternalFilesDir("download").getAbsolutePath());

				builder.setView(layout);
				builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						startDownload(url, filename, mimetype);
					}
				});
				// Cancel only closes the dialog; nothing is enqueued.
				builder.setNegativeButton("取消", null);
				builder.create().show();
			}
		}
	}

	/**
	 * Static, so it needs no activity instance and works through the shared static fields instead.
	 */
	public static class DownloadReceiver extends BroadcastReceiver {

		private void openDownloadedFile(Context context, long id) {
			// -1 is the default onReceive uses when the broadcast carries no download id.
			if (id != -1) {
				String downloadedFilePath = getDownloadedFilePath(context, id);
				if (!CommonUtil.isEmpty(downloadedFilePath)) {
					CommonUtil.openFile(context, downloadedFilePath);
				}
			}
		}


		/**
		 * Returns the path part of COLUMN_LOCAL_URI for the id, or null when there is no cursor,
		 * no row or no local file; the cursor is closed in finally on every path.
		 */
		public String getDownloadedFilePath(Context context, long downloadId) {
			Cursor cursor = null;
			// The receiver can run before any activity has created the manager.
			if (downloadManager == null) {
				downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
			}
			DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
			String path = null;
			try {
				cursor = downloadManager.query(query);
				if (null == cursor) {
					return null;
				}
				if (!cursor.moveToFirst()) {
					return null;
				}
				String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
				// 下载失败时没有本地文件
				if (uri == null) {
					return null;
				}
				path = Uri.parse(uri).getPath();

			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
			return path;
		}


		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
				long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
				openDownloadedFile(context, downloadId);
				// Cleared after any completion, so the next request for the same URL starts a
				// fresh download.
				downloadingUrl = null;
			}
		}
	}
}
