/*
 * Posts the query parameters in the background through HttpUtils and turns the reply into exactly
 * one callback call on the main thread.
 */
package com.payment.sdk.query;

import android.os.AsyncTask;

import java.util.HashMap;

import com.payment.sdk.net.HttpUtils;
import org.json.JSONException;
import org.json.JSONObject;

class QueryTask extends AsyncTask {
	final QueryRequest owner;

	QueryTask(QueryRequest request) {
		owner = request;
	}

	protected String postRequest(HashMap... paramArray) {
		String output = null;

		// Only the first map is sent. With no maps the output stays null, so the callback reports
		// a network error.
		if (paramArray.length != 0) {
			output = HttpUtils.httpPost(
					"http://api2.xiaoxiaopay.com:7500/query", paramArray[0]);
		}
		return output;
	}

	/**
	 * A null or unparsable reply reports 30102 with a network-error message. resultCode 20000
	 * passes the whole JSON text, and any other code passes the server's msg; a missing resultCode
	 * reads as 0.
	 */
	protected void handleResponse(String result) {
		if (null == result) {
			owner.callback.onResult(30102, "网络错误");
		} else {
			try {
				JSONObject obj = new JSONObject(result);

				int code = obj.optInt("resultCode");
				if (code != 20000) {
					owner.callback.onResult(code, obj.optString("msg"));
				} else {
					owner.callback.onResult(code, obj.toString());
				}
			} catch (JSONException e) {
				owner.callback.onResult(30102, "网络错误");
			}
		}
	}

	@Override
	protected Object doInBackground(Object[] params) {
		return postRequest((HashMap[]) params);
	}

	@Override
	protected void onPostExecute(Object result) {
		handleResponse((String) result);
	}
}
