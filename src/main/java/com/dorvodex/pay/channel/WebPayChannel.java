package com.dorvodex.pay.channel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorvodex.activity.ScanHintActivity;
import com.dorvodex.model.HongbaoSettings;
import com.dorvodex.pay.PayLauncher.ResultCallback;
import com.dorvodex.util.CipherUtil;
import com.dorvodex.util.CommonUtil;
import com.dorvodex.util.HttpUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WebPayChannel extends PayChannel {
	
	private WebView webView;
	private ProgressDialog loadingDialog;

	public WebPayChannel(Activity activity, PayInfo payInfo, ResultCallback resultCallback) {
		super(activity, payInfo, resultCallback);
	}
	
	private void openWeixinScheme(String url) {
		String appId = "YOUR_WX_APP_ID";
		try {
			appId = CipherUtil.encrypt(payInfo.getAppId(), "YOUR_CIPHER_KEY");
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (url.startsWith("intent://")) {
			payInfo.setPlatform("intentPub");
			url = url.replace("intent://", "weixin://");
			if (url.contains("?appid=") && url.lastIndexOf("&url=") > url.indexOf("?appid=")) {
				String oldAppId = url.substring(url.indexOf("?appid=") + 7, url.lastIndexOf("&url="));
				url = url.replaceFirst(oldAppId, appId);
			}
		} else {
			// decode completely before encoding once for the link parameter
			while (url.contains("%")) url = CommonUtil.urlDecode(url);
			url = CommonUtil.urlEncode(url);
		}
		
		Intent i = new Intent(Intent.ACTION_VIEW)
			.addCategory(Intent.CATEGORY_BROWSABLE)
			.setClassName("com.tencent.mm", "com.tencent.mm.plugin.base.stub.WXCustomSchemeEntryActivity")
			.setData(Uri.parse("weixin://dl/businessWebview/link/?appid=" + appId + "&url=" + url))
			.putExtra("translate_link_scene", 1);
		try {
			activity.startActivity(i);
			completed = true;
		} catch (Exception e) {
			e.printStackTrace();
			handleResult("A005");
		}
	}
	
	private void handleUrl(String url) {
		if (handler.hasMessages(0)) handler.removeMessages(0);
		if (!payInfo.getPlatform().equals("showWap")) handler.sendEmptyMessageDelayed(0, 20000);
		
		if (url.startsWith("intent://") || url.endsWith("connect_redirect=1#wechat_redirect123")) {
			openWeixinScheme(url);
		} else {			
			try {
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				activity.startActivity(i);
				completed = true;
				
				if (!payInfo.getPlatform().equals("showWap")) webView.destroy();
			} catch (Exception e) {
				e.printStackTrace();
				handleResult("A005");
			}
		}
	}
	
	private void setUpWebView() {
		webView = new WebView(activity);
		webView.setVisibility(payInfo.getPlatform().equals("showWap") ? View.VISIBLE : View.INVISIBLE);
		
		WebSettings settings = webView.getSettings();
		settings.setLoadWithOverviewMode(true);
		settings.setJavaScriptEnabled(true);
		settings.setSupportZoom(false);
		settings.setBuiltInZoomControls(true);
		if (CommonUtil.isSdkAtLeast(Build.VERSION_CODES.HONEYCOMB)) settings.setDisplayZoomControls(false);
		settings.setUseWideViewPort(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(true);
		settings.setAllowFileAccess(true);
		settings.setDomStorageEnabled(true);
		settings.setDefaultTextEncodingName("UTF-8");

		webView.setWebViewClient(new PayWebViewClient());
		activity.setContentView(webView);
		
		if (payInfo.getPlatform().equals("showWap")) {
			loadingDialog = ProgressDialog.show(activity, null, "正在加载中...");
			loadingDialog.show();
		}
	}
	
	class PayWebViewClient extends WebViewClient {

		@Override
		public void onPageFinished(WebView view, String url) {
			if (!completed && loadingDialog != null && loadingDialog.isShowing())
				loadingDialog.dismiss();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (loadingDialog != null && !loadingDialog.isShowing()) {
				loadingDialog.show();
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			boolean overriding = false;
			if (!url.startsWith("http://") && !url.startsWith("https://")) {
				handleUrl(url);
				overriding = true;
			}
			return overriding;
		}

	}
	
	private void loadPayPage() {
		String url = HongbaoSettings.getInstance(activity).isQhbApp() ? 
				"http://pay1.example/cgi/pay.ashx/pay.json" : 
				"http://pay2.example/cgi/pay.ashx/pay.json";
		url += "?ordername=" + CommonUtil.urlEncode(payInfo.getName()) + 
				"&orderamt=" + (int) (payInfo.getPrice() * 100 + 0.5F) + 
				"&orderno=" + payInfo.getOrderNo() + 
				"&paytype=" + payInfo.getPayType() +
				"&mode=" + payInfo.getMode();
		if (payInfo.getPayType().equals("weixin")) {
			if (payInfo.getMode().equals("pub")) {
				openWeixinScheme(url);
				return;
			} else if (payInfo.getMode().equals("qr") || payInfo.getMode().equals("gzh")) {
				if (handler.hasMessages(0)) handler.removeMessages(0);
				handler.sendEmptyMessageDelayed(0, 20000);
				
				HttpUtils.fetchTextAsync(url, new HttpUtils.ResultCallback<String>() {
					@Override
					public void onSuccess(String result) {
						if (handler.hasMessages(0)) handler.removeMessages(0);
						handler.sendEmptyMessageDelayed(0, 20000);
						
						Intent i = new Intent(activity, ScanHintActivity.class)
							.putExtra("qrcode", result);
						activity.startActivity(i);
						completed = true;
					}
					
					@Override
					public void onError(Exception e) {
						handleResult("A005");
					}
				});
				
				return;
			}
		}
		
		webView.loadUrl(url);
		if (handler.hasMessages(0)) handler.removeMessages(0);
		if (!payInfo.getPlatform().equals("showWap"))
			handler.sendEmptyMessageDelayed(0, 20000);
	}

	@Override
	public void onStart() {
		if (loadingDialog != null && loadingDialog.isShowing())
			loadingDialog.dismiss();
		handleResult("A007");
	}

	@Override
	public void onStop() {
		webView.setVisibility(View.INVISIBLE);
	}

	@Override
	public void startPay() {
		setUpWebView();
		loadPayPage();
	}

	@Override
	public String getQueryUrl() {
		String url = HongbaoSettings.getInstance(activity).isQhbApp() ? 
				"http://pay1.example/cgi/pay.ashx/order/info.json" : 
				"http://pay2.example/cgi/pay.ashx/order/info.json";
		url += "?orderno=" + payInfo.getOrderNo() + "&paytype=" + payInfo.getPayType();
		return url;
	}

	@Override
	public void queryResult() {
		HttpUtils.fetchTextAsync(payInfo.getQueryUrl(), new HttpUtils.ResultCallback<String>() {
			@Override
			public void onSuccess(String result) {
				String resultCode = "A007";
				try {
					JSONObject json = new JSONObject(result);
					resultCode = json.getString("transStatus");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				handleResult(resultCode);
			}
			
			@Override
			public void onError(Exception e) {
				handleResult("A007");
			}
		});
	}

}
