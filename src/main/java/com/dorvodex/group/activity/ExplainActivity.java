/*
 * Shows a fixed explanation screen from the activity_explain layout and does nothing else: tapping
 * the OK text view finishes the activity, returning to whichever screen opened it.
 */
package com.dorvodex.group.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvodex.R;
import com.dorvodex.activity.BaseActivity;

public class ExplainActivity extends BaseActivity {

    TextView explainOkTv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_explain);

        explainOkTv = (TextView) findViewById(R.id.explain_ok_tv);
        explainOkTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
	}
}
