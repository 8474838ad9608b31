/*
 * Lists the red-packet records from HongbaoSettings in a RecyclerView under a header with a back
 * button. Pull-to-refresh makes the adapter reload its records. The banner group is enabled only
 * while the user is not ad-free, and this is checked again on every resume.
 */
package com.dorvodex.activity;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvodex.R;
import com.dorvodex.adapter.RecordAdapter;
import com.dorvodex.model.ViewHelper;
import com.dorvodex.model.HongbaoSettings;
import com.dorvodex.util.CommonUtil;

public class RecordActivity extends BaseActivity {
    private ViewHelper.GroupToggler bannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_record);
        bannerView = new ViewHelper.GroupToggler((ViewGroup) findViewById(R.id.banner_lin));
        findViewById(R.id.back_lin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((TextView) findViewById(R.id.name_tv)).setText("红包记录");
        RecyclerView recordRv = (RecyclerView) findViewById(R.id.record_rv);
        final RecordAdapter adapter = new RecordAdapter(this, HongbaoSettings.getInstance(this).getHbRecords());
        recordRv.setAdapter(adapter);
        recordRv.setLayoutManager(new LinearLayoutManager(this));
        final SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.record_srl);
        // The pull must travel 100 dp, converted to pixels for this screen, before a refresh
        // fires.
        refreshLayout.setDistanceToTriggerSync(CommonUtil.dpToPx(this, 100.0F));
        refreshLayout.setColorSchemeResources(R.color.colorPrimary);
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                adapter.reloadRecords();
                // The spinner is stopped as soon as reloadRecords returns; it does not wait for
                // anything else.
                refreshLayout.setRefreshing(false);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so a change to the ad-free state made elsewhere applies when
        // the user comes back.
        bannerView.setEnabled(!HongbaoSettings.getInstance(this).isAdFree());
    }
}
