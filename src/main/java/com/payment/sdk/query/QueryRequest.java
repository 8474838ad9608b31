/*
 * Holds one order query and starts it. query() builds the signtype, sign and JSON transdata
 * parameters, then runs a new QueryTask, which posts them off the main thread and reports the
 * result to the stored callback.
 */
package com.payment.sdk.query;

import java.util.HashMap;

import com.pay.sdk.PayCallback;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryRequest {
	private int merchantId;
	private String orderId;
	private String sign;
	/**
	 * Package-private so QueryTask can deliver the result through it.
	 */
	PayCallback callback;

	public QueryRequest(int merchantId, String orderId, String sign,
			PayCallback callback) {
		this.merchantId = merchantId;
		this.orderId = orderId;
		this.sign = sign;
		this.callback = callback;
	}

	public void query() {
		QueryTask task = new QueryTask(this);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("signtype", "MD5");
		params.put("sign", sign);

		JSONObject obj = new JSONObject();
		try {
			obj.put("merchantID", merchantId);
			obj.put("cporderid", orderId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		params.put("transdata", obj.toString());

		task.execute(new HashMap[] { params });
	}
}
