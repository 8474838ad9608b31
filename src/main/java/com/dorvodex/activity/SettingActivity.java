/*
 * Drives the advanced-settings screen, where each toggle row's selected state mirrors a flag in
 * the HongbaoSettings singleton and every tap writes the new value back at once. Two editable
 * lists, thank-you phrases and keywords, keep one row per string in the stored list. Each row's
 * position in its container is its index in the list, so edits and deletions address the list by
 * that position. The screen registers with QhbReceiver in onCreate and unregisters in onDestroy,
 * so service state changes update the master toggle. onResume re-reads settings and feature
 * unlocks, since the user may return from system settings or a purchase flow.
 */
package com.dorvodex.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvodex.R;
import com.dorvodex.dialog.VipItem;
import com.dorvodex.model.HongbaoSettings;
import com.dorvodex.model.VipInfo;
import com.dorvodex.service.QhbNotifyService;
import com.dorvodex.service.QhbReceiver;
import com.dorvodex.util.CommonUtil;

public class SettingActivity extends BaseActivity implements View.OnClickListener, QhbReceiver.StateListener {

	/**
	 * Toggle rows: isSelected() holds the on/off state shown to the user and is the value written
	 * to settings.
	 */
	private RelativeLayout openQhbRel, openNotifyRel, backChatRel,
			soundHintRel, onlyHintRel, qiangOwnRel, senderRel, moneyRel,
			thankRel, keywordRel;
	/**
	 * Containers for the editable rows; each keeps one trailing child that item inserts always go
	 * before.
	 */
	private LinearLayout thankLin, keywordLin;
	private Button thankAddButton, keywordAddButton;
	private LayoutInflater inflater;
	private ScrollView settingScroll;
	private LinearLayout thankLayout, keywordLayout;
	/**
	 * Message 0 scrolls the thank-you section into view and message 1 the keyword section; both
	 * are posted with a delay after a visibility change or row insert.
	 */
	private Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				scrollToView((View) thankRel.getParent());
				break;
			case 1:
				scrollToView((View) keywordRel.getParent());
				break;
			default:
				break;
			}
			return true;
		}
	});

	/**
	 * One entry per feature from HongbaoSettings.getFeatures(), in the same order; refreshed on
	 * every resume.
	 */
	private VipItem[] items;

	/**
	 * Scrolls only when the view's bottom edge plus a 10dp margin lies below the screen, moving by
	 * exactly the overflow. Example: bottom 1900, screen 1800 and current scrollY 200 scroll to
	 * 300. A view already fully visible causes no scroll.
	 */
	private void scrollToView(View view) {
		int[] location = new int[2];
		view.getLocationInWindow(location);
		int bottom = location[1] + view.getHeight()
				+ CommonUtil.dpToPx(this, 10);
		int screenHeight = CommonUtil.getScreenHeight(this);
		if (bottom > screenHeight) {
			settingScroll.smoothScrollTo(0, bottom - screenHeight
					+ settingScroll.getScrollY());
		}
	}

	/**
	 * Inserts a row before the container's last child so that row i matches
	 * getThankWords().get(i); callers must have that list entry already in place. setText runs
	 * before the watcher is attached, so filling the initial text triggers no save.
	 */
	private void addThankItem(String defaultText) {
		final View itemView = inflater.inflate(
				R.layout.item_custom_text, thankLin, false);
		thankLin.addView(itemView, thankLin.getChildCount() - 1);
		EditText customEt = (EditText) itemView
				.findViewById(R.id.custom_et);
		customEt.setHint("请输入自定义感谢语");
		customEt.setText(defaultText);
		customEt.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Looks up the index on every change instead of capturing it, because deleting an
				// earlier row shifts later rows down. The equality check skips a save when the
				// text already matches the stored value; otherwise each keystroke is persisted.
				int i = thankLin.indexOfChild(itemView);
				if (i != -1
						&& !s.toString().equals(
								HongbaoSettings.getInstance(
										getApplicationContext()).getThankWords()
										.get(i))) {
					HongbaoSettings.getInstance(getApplicationContext())
							.getThankWords().set(i, s.toString());
					HongbaoSettings.getInstance(getApplicationContext())
							.saveThankWords();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		((ImageView) itemView.findViewById(R.id.del_iv)).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Removes the view and the list entry at the same index to keep the
						// row-to-list mapping aligned, then persists the shortened list.
						int i = thankLin.indexOfChild(itemView);
						if (i != -1) {
							thankLin.removeViewAt(i);
							HongbaoSettings
									.getInstance(getApplicationContext())
									.getThankWords().remove(i);
							HongbaoSettings
									.getInstance(getApplicationContext())
									.saveThankWords();
						}
					}
				});
	}

	/**
	 * Same as addThankItem but backed by getKeywords() and saveKeywords(); row i in keywordLin
	 * maps to keyword i.
	 */
	private void addKeywordItem(String defaultText) {
		final View itemView = inflater.inflate(
				R.layout.item_custom_text, keywordLin, false);
		keywordLin.addView(itemView, keywordLin.getChildCount() - 1);
		EditText customEt = (EditText) itemView
				.findViewById(R.id.custom_et);
		customEt.setHint("请输入自定义关键词");
		customEt.setText(defaultText);
		customEt.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// The index is resolved at edit time so it stays correct after other rows are
				// deleted.
				int i = keywordLin.indexOfChild(itemView);
				if (i != -1
						&& !s.toString().equals(
								HongbaoSettings.getInstance(
										getApplicationContext()).getKeywords()
										.get(i))) {
					HongbaoSettings.getInstance(getApplicationContext())
							.getKeywords().set(i, s.toString());
					HongbaoSettings.getInstance(getApplicationContext())
							.saveKeywords();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		((ImageView) itemView.findViewById(R.id.del_iv)).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// View and list entry are removed together at the same index so the
						// mapping stays aligned.
						int i = keywordLin.indexOfChild(itemView);
						if (i != -1) {
							keywordLin.removeViewAt(i);
							HongbaoSettings
									.getInstance(getApplicationContext())
									.getKeywords().remove(i);
							HongbaoSettings
									.getInstance(getApplicationContext())
									.saveKeywords();
						}
					}
				});
	}

	/**
	 * Builds the screen from stored settings: feature items first, then each toggle row's state
	 * and listener, and finally the two editable lists, which need inflater, thankLin and
	 * keywordLin to be assigned first.
	 */
	private void initViews() {

		findViewById(R.id.back_lin).setOnClickListener(this);
		TextView nameTv = (TextView) findViewById(R.id.name_tv);
		nameTv.setText("高级设置");

		LinearLayout vipLin = (LinearLayout) findViewById(R.id.vip_lin);
		// Discount value passed in by the caller; 0 when the extra is absent.
		float coupon = getIntent().getFloatExtra("coupon", 0);
		// The loaded flag is cleared while the feature items are built and set again once all are
		// added.
		HongbaoSettings.getInstance(this).setLoaded(false);

		items = new VipItem[HongbaoSettings.getInstance(this).getFeatures()
				.size()];
		for (int i = 0; i < items.length; i++) {
			VipInfo vipInfo = HongbaoSettings.getInstance(this).getFeatures()
					.get(i);
			boolean isDiscount = false;

			// the key check does not limit the discount: every feature gets it
			if (vipInfo.getKey().equals("svip") || true) {
				isDiscount = true;
			}
			if (isDiscount) {
				vipInfo.setDiscountPrice(coupon);
			}
			items[i] = new VipItem(this, vipInfo);
			vipLin.addView(items[i].getView());
		}
		HongbaoSettings.getInstance(this).setLoaded(true);

		openQhbRel = (RelativeLayout) findViewById(R.id.open_qhb_rel);
		openQhbRel.setSelected(HongbaoSettings.getInstance(this).isOpenQhb());
		openQhbRel.setOnClickListener(this);

		openNotifyRel = (RelativeLayout) findViewById(R.id.open_notify_rel);
		// The notification-listener toggle exists only on API 18 and above; on older devices the
		// row is hidden and gets no listener.
		if (CommonUtil.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
			openNotifyRel.setSelected(QhbNotifyService.isRunning());
			openNotifyRel.setOnClickListener(this);
		} else {
			openNotifyRel.setVisibility(View.GONE);
		}

		backChatRel = (RelativeLayout) findViewById(R.id.back_chat_rel);
		backChatRel
				.setSelected(HongbaoSettings.getInstance(this).isBackChat());
		backChatRel.setOnClickListener(this);

		soundHintRel = (RelativeLayout) findViewById(R.id.sound_hint_rel);
		soundHintRel.setSelected(HongbaoSettings.getInstance(this)
				.isSoundHint());
		soundHintRel.setOnClickListener(this);

		onlyHintRel = (RelativeLayout) findViewById(R.id.only_hint_rel);
		onlyHintRel.setSelected(HongbaoSettings.getInstance(this).isOnlyHint());
		onlyHintRel.setOnClickListener(this);

		qiangOwnRel = (RelativeLayout) findViewById(R.id.qiang_own_rel);
		qiangOwnRel.setSelected(HongbaoSettings.getInstance(this).isQiangOwn());
		qiangOwnRel.setOnClickListener(this);

		inflater = LayoutInflater.from(this);
		settingScroll = (ScrollView) findViewById(R.id.set_sv);

		senderRel = (RelativeLayout) findViewById(R.id.sender_rel);
		senderRel.setSelected(HongbaoSettings.getInstance(this).isAtSender());
		senderRel.setOnClickListener(this);

		moneyRel = (RelativeLayout) findViewById(R.id.money_rel);
		moneyRel.setSelected(HongbaoSettings.getInstance(this)
				.isReplyMoney());
		moneyRel.setOnClickListener(this);

		thankLayout = (LinearLayout) findViewById(R.id.thank);
		thankRel = (RelativeLayout) findViewById(R.id.thank_rel);
		thankRel.setSelected(HongbaoSettings.getInstance(this)
				.isCustomThank());
		thankRel.setOnClickListener(this);

		thankLin = (LinearLayout) findViewById(R.id.thank_lin);
		// The thank-you list is visible only while custom thanks is on.
		thankLin.setVisibility(thankRel.isSelected() ? View.VISIBLE : View.GONE);
		thankLin.setOnClickListener(this);

		thankAddButton = (Button) findViewById(R.id.thank_add_btn);
		thankAddButton.setOnClickListener(this);

		keywordLayout = (LinearLayout) findViewById(R.id.keyword);
		keywordRel = (RelativeLayout) findViewById(R.id.keyword_rel);
		keywordRel.setSelected(HongbaoSettings.getInstance(this)
				.isCustomKeyword());
		keywordRel.setOnClickListener(this);

		keywordLin = (LinearLayout) findViewById(R.id.keyword_lin);
		// The keyword list is visible only while custom keywords is on.
		keywordLin.setVisibility(keywordRel.isSelected() ? View.VISIBLE
				: View.GONE);
		keywordLin.setOnClickListener(this);

		keywordAddButton = (Button) findViewById(R.id.keyword_add_btn);
		keywordAddButton.setOnClickListener(this);

		loadThankItems();
		loadKeywordItems();
	}

	/**
	 * Rebuilds one row per stored phrase and drops empty entries. After a removal, i is
	 * decremented so the element that shifted into slot i is checked next. Example: ["a", "", "b"]
	 * adds "a", removes "" and then adds "b", leaving a two-item list that is saved.
	 */
	private void loadThankItems() {
		for (int i = 0; i < HongbaoSettings.getInstance(this).getThankWords()
				.size(); i++) {
			String defaultText = HongbaoSettings.getInstance(this)
					.getThankWords().get(i);
			if (!CommonUtil.isEmpty((Object) defaultText)) {
				addThankItem(defaultText);
			} else {
				HongbaoSettings.getInstance(this).getThankWords().remove(i);
				i--;
			}
		}
		HongbaoSettings.getInstance(this).saveThankWords();
	}

	/**
	 * Same pruning and rebuild as loadThankItems, applied to the keyword list.
	 */
	private void loadKeywordItems() {
		for (int i = 0; i < HongbaoSettings.getInstance(this).getKeywords()
				.size(); i++) {
			String keyword = HongbaoSettings.getInstance(this).getKeywords()
					.get(i);
			if (!CommonUtil.isEmpty((Object) keyword)) {
				addKeywordItem(keyword);
			} else {
				HongbaoSettings.getInstance(this).getKeywords().remove(i);
				i--;
			}
		}
		HongbaoSettings.getInstance(this).saveKeywords();
	}

	/**
	 * Called through QhbReceiver while this activity is registered; keeps the master toggle in
	 * step with the service.
	 */
	@Override
	public void onEnabledChanged(boolean enabled) {
		openQhbRel.setSelected(enabled);
	}

	@Override
	public void onRunningChanged(boolean running) {
		openQhbRel.setSelected(running);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.back_lin) {
			finish();
		} else if (id == R.id.open_qhb_rel) {
			// When the service is enabled, tapping flips the toggle and broadcasts an open or
			// close action. Otherwise it opens the system accessibility settings and, 500 ms
			// later, HintActivity, which is started after the settings screen and so appears above
			// it.
			if (HongbaoSettings.getInstance(this).isServiceEnabled()) {
				openQhbRel.setSelected(!openQhbRel.isSelected());
				sendBroadcast(new Intent(
						openQhbRel.isSelected() ? "com.qhb.service.QhbReceiver.ACTION_QHB_OPEN"
								: "com.qhb.service.QhbReceiver.ACTION_QHB_CLOSE"));
			} else {
				try {
					startActivity(new Intent(
							Settings.ACTION_ACCESSIBILITY_SETTINGS));
					openQhbRel.postDelayed(new Runnable() {
						@Override
						public void run() {
							startActivity(new Intent(getApplicationContext(),
									HintActivity.class));
						}
					}, 500);
				} catch (ActivityNotFoundException ex) {
					ex.printStackTrace();
					Toast.makeText(this,
							"您的手机无法自动跳转到服务设置界面,请手动前往辅助服务设置界面！",
							Toast.LENGTH_SHORT).show();
				}
			}
		} else if (id == R.id.open_notify_rel) {
			// If the notification listener is running, the tap only flips the stored quick-receive
			// flag. Otherwise it tries the standard notification-access settings, then an explicit
			// Settings component, and shows a toast only if both fail.
			if (QhbNotifyService.isRunning()) {
				openNotifyRel.setSelected(!openNotifyRel.isSelected());
				HongbaoSettings.getInstance(this).setQuickReceive(
						openNotifyRel.isSelected());
			} else {
				try {
					startActivity(new Intent(
							Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS));
					openNotifyRel.postDelayed(new Runnable() {
						@Override
						public void run() {
							startActivity(new Intent(getApplicationContext(),
									HintActivity.class).putExtra("isNotify",
									true));
						}
					}, 500);
				} catch (ActivityNotFoundException ex) {
					ex.printStackTrace();
					try {
						startActivity(
								new Intent(Intent.ACTION_VIEW).setClassName(
										"com.android.settings",
										"com.android.settings.Settings$NotificationAccessSettingsActivity"));
						openNotifyRel.postDelayed(new Runnable() {
							@Override
							public void run() {
								startActivity(new Intent(
										getApplicationContext(),
										HintActivity.class).putExtra("isNotify",
										true));
							}
						}, 500);
					} catch (ActivityNotFoundException ex2) {
						ex2.printStackTrace();
						Toast.makeText(this,
								"您的手机无法自动跳转到通知使用权服务设置界面,请手动前往设置！", Toast.LENGTH_LONG)
								.show();
					}
				}

			}
		} else if (id == R.id.back_chat_rel) {
			backChatRel.setSelected(!backChatRel.isSelected());
			HongbaoSettings.getInstance(this).setBackChat(
					backChatRel.isSelected());
		} else if (id == R.id.sound_hint_rel) {
			soundHintRel.setSelected(!soundHintRel.isSelected());
			HongbaoSettings.getInstance(this).setSoundHint(
					soundHintRel.isSelected());
		} else if (id == R.id.only_hint_rel) {
			onlyHintRel.setSelected(!onlyHintRel.isSelected());
			HongbaoSettings.getInstance(this).setOnlyHint(
					onlyHintRel.isSelected());
		} else if (id == R.id.qiang_own_rel) {
			qiangOwnRel.setSelected(!qiangOwnRel.isSelected());
			HongbaoSettings.getInstance(this).setQiangOwn(
					qiangOwnRel.isSelected());
		} else if (id == R.id.sender_rel) {
			senderRel.setSelected(!senderRel.isSelected());
			HongbaoSettings.getInstance(this).setAtSender(
					senderRel.isSelected());
		} else if (id == R.id.money_rel) {
			moneyRel.setSelected(!moneyRel.isSelected());
			HongbaoSettings.getInstance(this).setReplyMoney(
					moneyRel.isSelected());
		} else if (id == R.id.thank_rel) {
			thankRel.setSelected(!thankRel.isSelected());
			HongbaoSettings.getInstance(this)
					.setCustomThank(thankRel.isSelected());
			thankLin.setVisibility(thankRel.isSelected() ? View.VISIBLE
					: View.GONE);
			// Delayed so the section is measured after its visibility change before scrolling.
			handler.sendEmptyMessageDelayed(0, 100);
		} else if (id == R.id.thank_add_btn) {
			// 11 children means 10 phrase rows plus the trailing child, so at most 10 entries can
			// be added.
			if (thankLin.getChildCount() == 11) {
				Toast.makeText(this, "最多只能添加10条哦！", Toast.LENGTH_SHORT).show();
			} else {
				// The empty list entry must exist before the row is inserted, because the row's
				// listeners index into the list by position.
				HongbaoSettings.getInstance(this).getThankWords().add("");
				addThankItem("");
				handler.sendEmptyMessageDelayed(0, 100);
			}
		} else if (id == R.id.keyword_rel) {
			keywordRel.setSelected(!keywordRel.isSelected());
			HongbaoSettings.getInstance(this).setCustomKeyword(
					keywordRel.isSelected());
			keywordLin.setVisibility(keywordRel.isSelected() ? View.VISIBLE
					: View.GONE);
			handler.sendEmptyMessageDelayed(1, 100);
		} else if (id == R.id.keyword_add_btn) {
			// Same 10-row limit for keywords: 10 rows plus the trailing child.
			if (keywordLin.getChildCount() == 11) {
				Toast.makeText(this, "最多只能添加10条哦！", Toast.LENGTH_SHORT).show();
			} else {
				HongbaoSettings.getInstance(this).getKeywords().add("");
				addKeywordItem("");
				handler.sendEmptyMessageDelayed(1, 100);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		// Registered before initViews so service callbacks can reach this screen; the matching
		// removal is in onDestroy.
		QhbReceiver.addListener(this);
		initViews();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		QhbReceiver.removeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Refreshes every feature item because unlock status may have changed while the screen was
		// hidden.
		for (VipItem vipItem : items) {
			vipItem.refresh();
		}

		// Shows or hides the thank-related rows according to the "thank" feature. The visibility
		// check makes each switch run only when the state actually changes. When the rows are
		// hidden, the keyword section's top margin is set to 10dp.
		if (HongbaoSettings.getInstance(this).isFeatureEnabledByKey(
				"thank")) {
			if (senderRel.getVisibility() == View.GONE) {
				senderRel.setVisibility(View.VISIBLE);
				moneyRel.setVisibility(View.VISIBLE);
				thankLayout.setVisibility(View.VISIBLE);
			}
		} else {
			if (senderRel.getVisibility() == View.VISIBLE) {
				senderRel.setVisibility(View.GONE);
				moneyRel.setVisibility(View.GONE);
				thankLayout.setVisibility(View.GONE);
				((LinearLayout.LayoutParams) keywordLayout.getLayoutParams()).topMargin = CommonUtil
						.dpToPx(this, 10);
			}
		}
		if (HongbaoSettings.getInstance(this).isFeatureEnabledByKey(
				"keyword")) {
			if (keywordLayout.getVisibility() == View.GONE) {
				keywordLayout.setVisibility(View.VISIBLE);
			}
		} else {
			if (keywordLayout.getVisibility() == View.VISIBLE) {
				keywordLayout.setVisibility(View.GONE);
			}
		}

		// Re-reads both service toggles, since the user may have changed them in system settings
		// opened from this screen.
		openQhbRel.setSelected(HongbaoSettings.getInstance(this).isOpenQhb());
		openNotifyRel.setSelected(HongbaoSettings.getInstance(this)
				.isQuickReceive());
	}
}
