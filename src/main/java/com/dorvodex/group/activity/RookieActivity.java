/*
 * A help screen whose back icon closes it and whose row or radio button opens another installed
 * app's launcher activity through an explicit component Intent.
 */
package com.dorvodex.group.activity;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import com.dorvodex.R;
import com.dorvodex.activity.BaseActivity;

public class RookieActivity extends BaseActivity implements View.OnClickListener {
    ImageView backIv;
    LinearLayout rookieLayout;
    RadioButton rookieRadio;

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.rookie_black_iv) {
            finish();
        } else if (v.getId() == R.id.rookie_ly||v.getId() == R.id.rookie_rad) {
            Intent intent=new Intent();
            ComponentName weChatLauncher = new ComponentName("com.tencent.mm",
                    "com.tencent.mm.ui.LauncherUI");
            // MAIN plus LAUNCHER match how a home screen starts an app. FLAG_ACTIVITY_NEW_TASK
            // starts it in its own task rather than on top of this one.
            intent.setAction("android.intent.action.MAIN");
            intent.addCategory("android.intent.category.LAUNCHER");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // setComponent makes the Intent explicit, so only that one package and class can
            // receive it.
            intent.setComponent(weChatLauncher);
            startActivity(intent);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rookie);
        backIv = (ImageView) findViewById(R.id.rookie_black_iv);
        rookieLayout = (LinearLayout) findViewById(R.id.rookie_ly);
        rookieRadio = (RadioButton) findViewById(R.id.rookie_rad);
        backIv.setOnClickListener(this);
        rookieLayout.setOnClickListener(this);
        rookieRadio.setOnClickListener(this);
    }
}
