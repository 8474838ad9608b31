package com.dorvodex.pay.channel;

import android.app.Activity;

import com.pay.sdk.PayCallback;
import com.payment.sdk.PayService;
import com.payment.sdk.PayServiceFactory;
import com.dorvodex.pay.PayLauncher.ResultCallback;
import com.dorvodex.util.CommonUtil;
import com.dorvodex.util.HttpUtils;
import com.dorvodex.util.PrefsUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class XiaoxiaoPayChannel extends PayChannel {

	private PayService payService;

	public XiaoxiaoPayChannel(Activity activity, PayInfo payInfo, ResultCallback resultCallback) {
		super(activity, payInfo, resultCallback);
	}
	
	private String buildQuerySign() {
		String source = "cporderid=" + payInfo.getOrderNo() +
				"&merchantID=" + payInfo.getMch() +
				"&key=" + payInfo.getSign();
		return CommonUtil.md5(source);
	}

	@Override
	public void startPay() {
		payService = PayServiceFactory.getService(Integer.parseInt(payInfo.getMch()));
		PrefsUtil.putDefaultPref(activity, "xxbmch", payInfo.getMch(), 1);
		
		ParamBuilder params = new ParamBuilder().setMode(0).setSeparator("&")
				.put("merchantID", payInfo.getMch())
				.put("waresname", payInfo.getName())
				.put("cporderid", payInfo.getOrderNo())
				.put("price", payInfo.getPrice() + "")
				.put("returnurl", " ")
				.put("notifyurl", "http://callback.example/gg/huidiao")
				.put("paytype", "10004")
				.put("ip", "127.0.0.1");
		String sign = params.sign("$key=" + payInfo.getSign());
		final String transData = new JSONObject(params.getParams()).toString();
		String postData = "transdata=" + transData + "&sign=" + sign;
		HttpUtils.postFormAsync("http://api2.xiaoxiaopay.com:7500/appSign", postData, new HttpUtils.ResultCallback<String>() {
			@Override
			public void onSuccess(String result) {
				try {
					JSONObject json = new JSONObject(result);
					int status = json.getInt("resultCode");
					if (status != 20000) {
						handleResult("A005");
						return;
					}
					String sign = json.getJSONObject("info").getString("signValue").replace(" ", "+");
					result = HttpUtils.postForm("http://api2.xiaoxiaopay.com:7500/order",
							"transdata=" + transData + "&sign=" + sign + "&signtype=RSA");
					
					json = new JSONObject(result);
					status = json.getInt("resultCode");
					if (status != 20000) {
						handleResult("A005");
						return;
					}
					String payUrl = json.getJSONObject("info").getString("payurl");
					
					payService.pay(activity, payUrl, payInfo.getOrderNo(), payInfo.getQueryUrl(), new PayCallback() {
						@Override
						public void onResult(int paystatus, String msg) {
						}
					});
					if (handler.hasMessages(0)) handler.removeMessages(0);
					handler.sendEmptyMessageDelayed(0, 20000);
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
		return buildQuerySign();
	}

	@Override
	public void queryResult() {
		payService.queryOrder(payInfo.getOrderNo(), payInfo.getQueryUrl(), new PayCallback() {
			@Override
			public void onResult(int resultCode, String msg) {
				if (resultCode == 20000) {
					try {
						JSONObject json = new JSONObject(msg);
						boolean payed = json.getJSONObject("info").optInt("result") == 1;
						handleResult(payed ? "A001" : "A00I");
						return;
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				handleResult("A007");
			}
		});
	}

}
