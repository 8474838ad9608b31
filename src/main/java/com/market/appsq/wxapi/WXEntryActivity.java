/*
 * Receives WeChat SDK callbacks for login and share requests in an activity that opens and closes
 * with no visible animation. onCreate registers the app id from HongbaoSettings and passes the
 * launching intent to the SDK, which reports back through onReq or onResp on this object. The
 * activity then finishes at once. onResp picks a toast from the error code and the request type.
 * For login responses it also sends a broadcast, limited to this app's package, carrying either
 * the auth code or a failure action.
 */
package com.market.appsq.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.market.appsq.R;
import com.dorvodex.model.HongbaoSettings;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	/**
	 * Reports the login outcome to this app's receivers. On success the SendAuth code goes in the
	 * "code" extra, so resp must be a SendAuth.Resp whenever success is true.
	 */
	private void sendLoginResult(BaseResp resp, boolean success) {
		Intent intent = new Intent();
		if (success) {
			intent.setAction("com.qhb.LoginReceiver.WX_LOGIN_SUCCEED").putExtra(
					"code", ((SendAuth.Resp) resp).code);
		} else {
			intent.setAction("com.qhb.LoginReceiver.WX_LOGIN_FAILED");
		}
		// setPackage limits delivery to receivers inside this app's own package.
		sendBroadcast(intent.setPackage(getPackageName()));
	}

	/**
	 * Uses the same no-change animation on exit as on entry, so the short-lived activity never
	 * shows a transition.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.no_change, R.anim.no_change); // 关闭动画
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		overridePendingTransition(R.anim.no_change, R.anim.no_change); // 关闭动画
		IWXAPI api = WXAPIFactory.createWXAPI(this, HongbaoSettings.getInstance(this).getWxAppId());
		api.registerApp(HongbaoSettings.getInstance(this).getWxAppId());
		// The SDK reads the response from the launching intent and calls onReq or onResp with this
		// activity as the handler, before finish runs on the next line.
		api.handleIntent(getIntent(), this);
		finish();
	}

	@Override
	public void onReq(BaseReq req) {

	}

	/**
	 * The outer switch picks the outcome and the inner switch picks the request kind. Only login
	 * responses broadcast, and only ERR_OK sends success; share responses just show a toast. For
	 * example, a cancelled login shows "login cancelled" and broadcasts WX_LOGIN_FAILED.
	 */
	@Override
	public void onResp(BaseResp resp) {
		switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:
				switch (resp.getType()) {
					case ConstantsAPI.COMMAND_SENDAUTH:
						sendLoginResult(resp, true);
						break;
					case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
						Toast.makeText(this, "分享成功！", Toast.LENGTH_SHORT).show();
						break;
				}
				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:
				switch (resp.getType()) {
					case ConstantsAPI.COMMAND_SENDAUTH:
						Toast.makeText(this, "登录取消！", Toast.LENGTH_SHORT).show();
						sendLoginResult(resp, false);
						break;
					case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
						Toast.makeText(this, "分享取消！", Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
				}
				break;
			case BaseResp.ErrCode.ERR_AUTH_DENIED:
				switch (resp.getType()) {
					case ConstantsAPI.COMMAND_SENDAUTH:
						Toast.makeText(this, "登录拒绝！", Toast.LENGTH_SHORT).show();
						sendLoginResult(resp, false);
						break;
					case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
						Toast.makeText(this, "分享拒绝！", Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
				}
				break;
			// Any other error code counts as a plain failure: login shows "login failed" and sends
			// the failure broadcast, while share shows "share failed".
			default:
				switch (resp.getType()) {
					case ConstantsAPI.COMMAND_SENDAUTH:
						Toast.makeText(this, "登录失败！", Toast.LENGTH_SHORT).show();
						sendLoginResult(resp, false);
						break;
					case ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX:
						Toast.makeText(this, "分享失败！", Toast.LENGTH_SHORT).show();
						break;
					default:
						break;
				}
				break;
		}
	}
}
