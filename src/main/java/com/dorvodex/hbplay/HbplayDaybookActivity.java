/*
 * Shows the current user's recharge records as a paged list. Paging is driven by the adapter:
 * binding its footer row calls onLoadMore, which increments page, marks the adapter loading and
 * requests that page. The response is a JSON array parsed into DaybookItem rows. On the UI thread
 * they are appended, the footer stays only if a full page of 10 arrived, and loading is cleared.
 * Pull-to-refresh empties the list and restarts from page 1.
 */
package com.dorvodex.hbplay;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.dorvodex.R;
import com.dorvodex.activity.BaseActivity;
import com.dorvodex.group.model.DaybookItem;
import com.dorvodex.group.model.UserInfo;
import com.dorvodex.util.HttpUtils;
import com.dorvodex.util.ParamSigner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HbplayDaybookActivity extends BaseActivity implements View.OnClickListener,
		HbplayDaybookAdapter.OnItemActionListener {

	private RecyclerView recyclerView;
	HbplayDaybookAdapter adapter;
	SwipeRefreshLayout refreshLayout;
	List<DaybookItem> items;
	/**
	 * Last page requested; 0 before any request, so the first load asks for page 1.
	 */
	private int page;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_daybook);
		findViewById(R.id.back_iv).setOnClickListener(this);

		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.daybook_srl);
		refreshLayout.setColorSchemeResources(R.color.colorPrimary);
		refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				// Emptying the list and setting page to 0 makes the following onLoadMore request
				// page 1 again.
				items.clear();
				adapter.notifyDataSetChanged();
				page = 0;
				onLoadMore();
			}
		});
		recyclerView = (RecyclerView) findViewById(R.id.daybook_rv);
		items = new ArrayList();
		adapter = new HbplayDaybookAdapter(this, this.items);
		// With an empty list and hasMore set, the footer is the only row, and its bind starts the
		// first load.
		adapter.setHasMore(true);
		adapter.setOnItemActionListener(this);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.setAdapter(adapter);
	}

	@Override
	public void onLoadMore() {
		this.page += 1;
		this.adapter.setLoading(true);
		loadDaybook();
	}

	@Override
	public void onItemClick(int position) {

	}

	public void loadDaybook() {
		ParamSigner signer = new ParamSigner();
		// The signature from sign() is appended by buildUrl under the parameter name "sign".
		signer.addParam("userid", UserInfo.getInstance().getUid())
				.addParam("page", this.page).addParam("size", 10);
		String url = "https://api.example/cgi/api.ashx/user_czRecord?" + signer.buildUrl("sign", signer.sign());
		HttpUtils.fetchTextAsync(url, new HttpUtils.ResultCallback<String>() {

			// One callback object exists per request, so this flag covers only that request's
			// response.
			protected boolean parseError;

			@Override
			public void onError(final Exception error) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(getApplicationContext(), "网络异常！", Toast.LENGTH_SHORT).show();
						refreshLayout.setRefreshing(false);
						// The footer's next bind asks for the failed page again.
						page--;
						adapter.setLoading(false);
					}
				});
			}

			@Override
			public void onSuccess(String response) {
				// Rows are collected here and only added to items inside runOnUiThread, so the
				// adapter's list changes only on the UI thread.
				final List<DaybookItem> newItems = new ArrayList();
				try {
					JSONArray list = new JSONArray(response);
					for (int i = 0; i < list.length(); i++) {
						DaybookItem item = new DaybookItem();
						JSONObject jsonObject = list.getJSONObject(i);
						// The amount shown is taken from the "nickname" field, and the number from
						// "alipay_login".
						item.setType("充值金额：" + jsonObject.getString("nickname")+"元");
						item.setName("充值号码："+jsonObject.getString("alipay_login"));
						item.setStatus(jsonObject.getString("status"));
						String date = jsonObject.getString("date");
						// Replaces the T between date and time with a space and keeps the first 19
						// characters, i.e. up to whole seconds.
						item.setDate(date.replace("T", " ").substring(0, 19));
						newItems.add(item);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					// When set, even the rows parsed before the error are dropped, because the UI
					// step skips addAll.
					parseError = true;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// 10 matches the "size" parameter; a shorter page hides the footer, and an
						// exact 10 keeps it, so one more request follows.
						adapter.setHasMore(newItems.size() == 10);
						refreshLayout.setRefreshing(false);
						if (parseError)
							Toast.makeText(HbplayDaybookActivity.this, "数据异常！", Toast.LENGTH_SHORT).show();
						else if (newItems.size() > 0) {
							items.addAll(newItems);
						}
						adapter.setLoading(false);
						adapter.notifyDataSetChanged();
					}
				});
			}
		});
	}

	@Override
	public void onClick(View v) {
		int vId = v.getId();
		if (vId == R.id.back_iv) {
			finish();
		}
	}

}
