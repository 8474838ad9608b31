/*
 * Hosts the dialog PayResultManager shows for the "resultCode" extra, and swallows back presses so
 * that only the dialog's buttons close it.
 */
package com.dorvodex.pay;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class PayQueryActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String resultCode = getIntent().getStringExtra("resultCode");
        PayResultManager.getInstance().showResult(this, resultCode);
    }

    @Override
    public void onBackPressed() {

    }
}
