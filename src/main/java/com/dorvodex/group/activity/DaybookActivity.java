/*
 * Shows a paged list of the user's records, fetched ten at a time from the user_czRecord endpoint
 * and appended to items, which DaybookAdapter displays. The adapter drives loading through
 * onLoadMore and opening a record through onItemClick, which starts DaybookDetailsActivity. A
 * swipe refresh empties the list and starts again from page 1. The field page is shared by the
 * request code and both network callbacks, which compare it with the page they asked for so that
 * late answers are dropped.
 */
package com.dorvodex.group.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Toast;

import com.dorvodex.R;
import com.dorvodex.activity.BaseActivity;
import com.dorvodex.group.adapter.DaybookAdapter;
import com.dorvodex.group.model.DaybookItem;
import com.dorvodex.group.model.UserInfo;
import com.dorvodex.util.HttpUtils;
import com.dorvodex.util.ParamSigner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class DaybookActivity extends BaseActivity
        implements View.OnClickListener, DaybookAdapter.DaybookListener {

    SwipeRefreshLayout refreshLayout;

    private RecyclerView recyclerView;
    /**
     * Last page asked for; 0 until the first onLoadMore, which increments before loading, so the
     * first request is for page 1.
     */
    private int page;
    DaybookAdapter adapter;
    List<DaybookItem> items;

    @Override
    public void onItemClick(int position) {
        // The record travels as an extra under the key daybookItem and is read back with
        // getParcelableExtra in DaybookDetailsActivity.
        startActivity(new Intent(this, DaybookDetailsActivity.class)
                .putExtra("daybookItem", items.get(position)));
    }

    @Override
    public void onLoadMore() {
        // Incremented before the request so page always names the page in flight; onError steps it
        // back on failure.
        page++;
        adapter.setLoadingMore(true);
        loadDaybook();
    }

    public void loadDaybook() {
        // Captured so each callback can tell whether page moved on while this request ran.
        // Example: page 2 is in flight, a refresh sets page to 0 and then 1, and the page-2 answer
        // sees 1 != 2 and is ignored.
        final int requestPage = page;
        ParamSigner paramSigner = new ParamSigner();
        // userid, page and size go into the query, and the signature computed over them is
        // appended under the key sign.
        paramSigner.addParam("userid", UserInfo.getInstance().getUid())
                .addParam("page", page)
                .addParam("size", 10);
        String url = "http://api.example/cgi/api.ashx/user_czRecord?"
                + paramSigner.buildUrl("sign", paramSigner.sign());

        // Both callbacks post their work with runOnUiThread, so items and the views are changed
        // only on the UI thread. An answer for a page asked before a refresh is dropped.
        HttpUtils.ResultCallback<String> callback = new HttpUtils.ResultCallback<String>() {
            @Override
            public void onError(Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (requestPage != page) {
                            return;
                        }
                        page--; // the failed page is asked for again on the next load
                        Toast.makeText(getApplicationContext(), "网络异常！",
                                Toast.LENGTH_SHORT).show();
                        refreshLayout.setRefreshing(false);
                        adapter.setLoadingMore(false);
                    }
                });
            }

            @Override
            public void onSuccess(String response) {
                // Parsing happens in the callback itself before switching threads; items is only
                // touched inside the posted Runnable.
                final List<DaybookItem> result = new ArrayList<>();
                boolean parseFailed = false;
                try {
                    JSONArray jsonArray = new JSONArray(response);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        result.add(new DaybookItem(jsonArray.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // Items parsed before the failure stay in result but are never added to the
                    // list.
                    parseFailed = true;
                }

                final boolean finalParseFailed = parseFailed;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (requestPage != page) {
                            return;
                        }
                        // A full page of 10 keeps the load-more row; a shorter page, including an
                        // empty one, hides it and ends paging.
                        adapter.setShowLoadMore(result.size() == 10);
                        refreshLayout.setRefreshing(false);
                        if (finalParseFailed) {
                            Toast.makeText(DaybookActivity.this, "数据异常！", Toast.LENGTH_SHORT).show();
                        } else if (result.size() > 0) {
                            items.addAll(result);
                        }
                        // Cleared on success and on error alike, so the adapter can ask for the
                        // next page again.
                        adapter.setLoadingMore(false);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        };

        HttpUtils.fetchTextAsync(url, callback);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Only the back button is handled; any other view id does nothing.
        if (id == R.id.back_iv) {
            finish();
        }
    }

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
                // The list is emptied first so the reload from the first page does not duplicate
                // rows already shown.
                items.clear();
                adapter.notifyDataSetChanged();
                // Set to 0 because onLoadMore increments before loading, so the refresh requests
                // page 1.
                page = 0;
                onLoadMore();
            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.daybook_rv);

        items = new ArrayList<>();
        adapter = new DaybookAdapter(this, items);
        // onCreate starts no request itself; the first page arrives only through onLoadMore or a
        // refresh.
        adapter.setShowLoadMore(true);
        adapter.setListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);
    }
}
