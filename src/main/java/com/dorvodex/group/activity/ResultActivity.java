/*
 * Shows a finished grab result: the sender's icon and name come from the launching Intent, and the
 * RobItem entries are listed in a vertical RecyclerView. The item with the largest amount is
 * flagged as best before the adapter is built.
 */
package com.dorvodex.group.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorvodex.R;
import com.dorvodex.activity.BaseActivity;
import com.dorvodex.group.adapter.RobResultAdapter;
import com.dorvodex.group.model.CircleTransform;
import com.dorvodex.group.model.RobItem;

import java.util.List;

public class ResultActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_result);
        findViewById(R.id.close_tv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ImageView imageView;
        TextView textView;
        Intent intent = getIntent();
        imageView = (ImageView) findViewById(R.id.icon_iv);
        Glide.with(this).load(intent.getStringExtra("icon")).placeholder(R.drawable.user_icon)
                .dontAnimate().transform(new CircleTransform(this)).into(imageView);
        textView = (TextView) findViewById(R.id.name_tv);
        textView.setText(intent.getStringExtra("name"));
        // The robItems extra must be present and hold at least one item, since the loop and
        // items.get(pos) below index into it.
        List<RobItem> items = intent.getParcelableArrayListExtra("robItems");
        float money = 0;
        int pos = 0;
        // A linear scan for the highest amount. The strict > keeps the first of equal maxima, so
        // 1.5, 3.2, 3.2 marks index 1. Because money starts at 0, the first item stays marked when
        // no amount is above 0.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getMoney() > money) {
                money = items.get(i).getMoney();
                pos = i;
            }
        }
        // The flag is set before the adapter is created, so the adapter already sees it on first
        // bind.
        items.get(pos).setBest(true);
        RobResultAdapter adapter = new RobResultAdapter(this, items);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.result_rv);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

    }
}
