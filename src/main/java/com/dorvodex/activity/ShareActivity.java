/*
 * Shows a dialog-style screen holding a share link read from HongbaoSettings, with a zoom-in on
 * entry and a zoom-out on finish. Tapping the link copies it to the clipboard. The go button also
 * reports the analytics event given by ctrlId, launches the com.tencent.mm launcher activity and
 * closes the screen. Back presses are ignored, so the close icon and the go button are the only
 * exits.
 */
package com.dorvodex.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.tracker.Analytics;
import com.dorvodex.R;
import com.dorvodex.model.HongbaoSettings;
import com.dorvodex.model.ViewHelper;

public class ShareActivity extends BaseActivity implements View.OnClickListener {

	private TextView shareUrlView;
	private ClipboardManager clipboardManager;
	private int ctrlId;
	private ViewHelper.GroupToggler bannerHelper;

	/**
	 * Left empty so the back key cannot dismiss the screen.
	 */
	@Override
	public void onBackPressed() {

	}

	/**
	 * Applies the zoom-out exit animation on every path that finishes the activity.
	 */
	@Override
	public void finish() {
		super.finish();
		overridePendingTransition(R.anim.no_change,
				R.anim.zoom_out);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.close_iv) {
			finish();
		} else if (id == R.id.share_url_tv) {
			clipboardManager.setPrimaryClip(ClipData.newPlainText("share_url",
					shareUrlView.getText()));
			Toast.makeText(this, "分享链接已复制，请前往粘贴！", Toast.LENGTH_SHORT).show();
		} else if (id == R.id.go_btn) {
			Analytics.reportEvent(ctrlId);
			clipboardManager.setPrimaryClip(ClipData.newPlainText("share_url",
					shareUrlView.getText()));
			Toast.makeText(this, "分享链接已复制，请前往粘贴！", Toast.LENGTH_LONG).show();
			// A launch failure is only logged; the screen still finishes and the link stays
			// copied.
			try {
				Intent intent = new Intent(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				intent.setClassName("com.tencent.mm",
						"com.tencent.mm.ui.LauncherUI");
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_share);
		overridePendingTransition(R.anim.zoom_in,
				R.anim.no_change);
		// Event id used in the go-button report; 1014 when the extra is absent.
		ctrlId = getIntent().getIntExtra("ctrlId", 1014);
		bannerHelper = new ViewHelper.GroupToggler(
				(ViewGroup) findViewById(R.id.banner_lin));
		clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		findViewById(R.id.close_iv).setOnClickListener(this);
		findViewById(R.id.go_btn).setOnClickListener(this);
		shareUrlView = (TextView) findViewById(R.id.share_url_tv);
		shareUrlView.setText(HongbaoSettings.getInstance(
				this).getDownloadUrl());
		shareUrlView.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The banner group is re-enabled or disabled on every resume, based on the current ad-free
		// state.
		bannerHelper.setEnabled(!HongbaoSettings.getInstance(
				this).isAdFree());
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

}
