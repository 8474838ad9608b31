/*
 * Shows a notice screen whose two buttons both just close it. Back presses are ignored, so the
 * buttons are the only way out. The no_change animation is used both on entry and in finish, so
 * the screen shows without a visible transition.
 */
package com.dorvodex.activity;

import android.os.Bundle;
import android.view.View;

import com.dorvodex.R;

public class RiskActivity extends BaseActivity implements View.OnClickListener {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_risk);
        overridePendingTransition(R.anim.no_change, R.anim.no_change);

        findViewById(R.id.cancel_btn).setOnClickListener(this);
        findViewById(R.id.ok_btn).setOnClickListener(this);
    }

    @Override
    public void finish() {
        super.finish();
        // Applied after super.finish() so the exit also uses no_change rather than the default
        // transition.
        overridePendingTransition(R.anim.no_change, R.anim.no_change);
    }

    @Override
    public void onBackPressed() {

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.cancel_btn:
            case R.id.ok_btn:
                finish();
                break;
        }
    }
}
