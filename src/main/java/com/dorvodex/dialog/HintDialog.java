package com.dorvodex.dialog;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvodex.R;

public class HintDialog extends BaseDialog {
	public HintDialog(final Context context) {
		super(context, R.layout.dialog_hint);
		// On Meizu devices an extra instruction line is added to the hint text.
		if(Build.BRAND.equalsIgnoreCase("Meizu")) {
			TextView hintTv = (TextView) findViewById(R.id.hint_tv);
			hintTv.setText(hintTv.getText() + "\n\n首先找到无障碍选项点开");
		}
		findViewById(R.id.open_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If no activity handles the accessibility settings action, a toast asks the user
				// to open it by hand instead of crashing.
				try {
					Intent intent = new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS);
					context.startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					ex.printStackTrace();
					Toast.makeText(context, "您的手机无法自动跳转到辅助服务设置界面,请手动前往设置！", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}
}
