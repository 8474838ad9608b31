package com.dorvodex.pay.channel;

import android.app.Activity;

import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

import com.dorvodex.pay.PayLauncher.ResultCallback;
import com.dorvodex.util.CommonUtil;
import com.dorvodex.util.HttpUtils;

public class IjuhePayChannel extends PayChannel {

	public IjuhePayChannel(Activity activity, PayInfo payInfo, ResultCallback resultCallback) {
		super(activity, payInfo, resultCallback);
	}

	@Override
	public void startPay() {
		ParamBuilder params = new ParamBuilder().setMode(1).setSeparator("|")
				.put("P_UserId", payInfo.getMch())
				.put("P_OrderId", payInfo.getOrderNo())
				.put("P_CardId", "")
				.put("P_CardPass", "")
				.put("P_FaceValue", payInfo.getPrice() + "")
				.put("P_ChannelId", "1010");
		String hash = params.sign(payInfo.getSign());
		params.put("P_Subject", payInfo.getName())
			.put("P_Price", "1")
			.put("P_Quantity", "1")
			.put("P_Result_URL", "http://callback.example/gg/huidiao");
		String url = "http://pay.ijuhepay.com:88/GateWay/Receive.aspx?" + params.toQueryString("P_PostKey", hash);
		
		HttpUtils.fetchTextAsyncWithCharset(url, "GB2312", new HttpUtils.ResultCallback<String>() {
			@Override
			public void onSuccess(String result) {
				try {
					JSONObject json = new JSONObject(result);
					
					if (!CommonUtil.isEmpty((Object) json.optString("errCodeDes"))) {
						handleResult("A005");
						return;
					} else if (json.has("retcode")) {
						handleResult("A005");
						return;
					}

					PayReq req = new PayReq();
					req.appId = json.getString("appid");
					req.partnerId = json.getString("partnerid");
					req.prepayId = json.getString("prepayid");
					req.nonceStr = json.getString("noncestr");
					req.timeStamp = json.getString("timestamp");
					req.packageValue = json.getString("package");
					req.sign = json.getString("sign");
					
					if (handler.hasMessages(0)) handler.removeMessages(0);
					handler.sendEmptyMessageDelayed(0, 20000);
					
					IWXAPI api = WXAPIFactory.createWXAPI(activity, payInfo.getAppId());
					api.registerApp(payInfo.getAppId());
					api.sendReq(req);
					completed = true;
				} catch (JSONException e) {
					e.printStackTrace();
					handleResult("A005");
				}
			}
			
			@Override
			public void onError(Exception e) {
				handleResult("A005");
			}
		});
	}

	@Override
	public String getQueryUrl() {
		ParamBuilder params = new ParamBuilder().setMode(1)
				.put("p0_Cmd", "QueryOrdDetail")
				.put("p1_MerId", payInfo.getMch())
				.put("p2_Order", payInfo.getOrderNo());
		String hash = params.sign(payInfo.getSign());
		return "http://pay.ijuhepay.com:88/GateWay/ReceiveOrderSelect.aspx?" + params.toQueryString("hmac", hash);
	}

	@Override
	public void queryResult() {
		HttpUtils.fetchTextAsyncWithCharset(payInfo.getQueryUrl(), "GB2312", new HttpUtils.ResultCallback<String>() {
			@Override
			public void onSuccess(String result) {
				if (result.contains("rb_PayStatus=SUCCESS")) {
					handleResult("A001");
				} else {
					handleResult("A002");
				}
			}
			
			@Override
			public void onError(Exception e) {
				handleResult("A007");
			}
		});
	}

}
