package com.dorvodex.pay.channel;

import android.app.Activity;

import com.switfpass.pay.MainApplication;
import com.switfpass.pay.activity.PayPlugin;
import com.switfpass.pay.bean.RequestMsg;
import com.switfpass.pay.utils.MD5;
import com.switfpass.pay.utils.SignUtils;
import com.switfpass.pay.utils.Util;
import com.switfpass.pay.utils.XmlUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import com.dorvodex.pay.PayLauncher.ResultCallback;

public class SwiftpassPayChannel extends PayChannel {

	public SwiftpassPayChannel(Activity activity, PayInfo payInfo, ResultCallback resultCallback) {
		super(activity, payInfo, resultCallback);
	}
	
	private void handleOrderResult(Map<String, String> result) {
		if (result == null || !result.get("status").equalsIgnoreCase("0")) {
			handleResult("A005");
		} else {
			final RequestMsg msg = new RequestMsg();  
			msg.setTokenId(result.get("token_id"));  
			msg.setTradeType(MainApplication.WX_APP_TYPE);     //微信app支付类型
			msg.setAppId(payInfo.getAppId());
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (handler.hasMessages(0)) handler.removeMessages(0);
					handler.sendEmptyMessageDelayed(0, 20000);
					PayPlugin.unifiedAppPay(activity, msg);
					completed = true;
				}
			});
		}
	}
	
	private void handleQueryResult(Map<String, String> result) {
		if (result != null && result.get("status").equals("0")) {
			switch (String.valueOf(result.get("trade_state"))) {
			case "SUCCESS": handleResult("A001"); break;
			case "REFUND": handleResult("A008"); break;  // 转入退款
			case "NOTPAY": handleResult("A00I"); break;  // 未支付
			case "CLOSED": handleResult("A003"); break;  // 已关闭
			case "PAYERROR": handleResult("A002"); break;  // 支付失败
			default: handleResult("A003");
			}
		} else {
			handleResult("A007");
		}
	}
	
	private String buildUnifiedOrderXml() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("body", payInfo.getName());
		params.put("service", "unified.trade.pay");
		params.put("version", "2.0");
		params.put("mch_id", payInfo.getMch());
		params.put("notify_url", "http://callback.example/gg/huidiao");
		params.put("nonce_str", generateNonce());
		params.put("out_trade_no", payInfo.getOrderNo());
		params.put("mch_create_ip", "127.0.0.1");
		params.put("total_fee", "" + (int) (payInfo.getPrice() * 100 + 0.5F));
		params.put("limit_credit_pay", "0");
		params.put("sign", sign(payInfo.getSign(), params));
		
		return XmlUtils.toXml(params);
	}
	
	private String generateNonce() {
		return MD5.getMessageDigest(String.valueOf(new Random().nextInt(Integer.MAX_VALUE)).getBytes());
	}
	
	private String buildQueryXml() {
		Map<String, String> params = new HashMap<String, String>();
		params.put("service", "unified.trade.query");
		params.put("version", "2.0");
		params.put("mch_id", payInfo.getMch());
		params.put("notify_url", "http://callback.example/gg/huidiao");
		params.put("nonce_str", generateNonce());
		params.put("out_trade_no", payInfo.getOrderNo());
		params.put("mch_create_ip", "127.0.0.1");
		params.put("total_fee", "" + (int) (payInfo.getPrice() * 100 + 0.5F));
		params.put("limit_credit_pay", "0");
		params.put("sign", sign(payInfo.getSign(), params));
		return XmlUtils.toXml(params);
	}

	public String sign(String key, Map<String, String> params) {
		StringBuilder sb = new StringBuilder((params.size() + 1) * 10);
		SignUtils.buildPayParams(sb, params, false);
		sb.append("&key=").append(key);
		return MD5.md5s(sb.toString()).toUpperCase();
	}

	@Override
	public void startPay() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = "https://pay.swiftpass.cn/pay/gateway";
				byte[] data = Util.httpPost(url, buildUnifiedOrderXml());
				if (data == null || data.length == 0) {
					handleResult("A005");
				} else {
					handleOrderResult(XmlUtils.parse(new String(data)));
				}
			}
		}).start();
	}

	@Override
	public String getQueryUrl() {
		return buildQueryXml();
	}

	@Override
	public void queryResult() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String url = "https://pay.swiftpass.cn/pay/gateway";
				byte[] data = Util.httpPost(url, payInfo.getQueryUrl());
				if (data == null || data.length == 0) {
					handleResult("A007");
				} else {
					handleQueryResult(XmlUtils.parse(new String(data)));
				}
			}
		}).start();
	}

}
