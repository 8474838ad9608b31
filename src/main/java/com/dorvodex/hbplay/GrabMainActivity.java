/*
 * Main screen of a red-bag game. It shows the red money and gold bean balances stored in
 * ConfigPrefs, plus a countdown and a pool amount read from static fields on QhbApplication and a
 * generated top-winner line. A Handler keeps these current: message 1 repeats every second to
 * redraw the winner line and the countdown, message 2 repeats every 1–3 seconds to redraw the
 * pool, and message 3 is a single refresh of both. Tapping the bag opens OpenRedBagActivity with
 * the selected bag type. A result code of 1 triggers message 3, and onResume rereads both
 * balances, so changes made there show here.
 */
package com.dorvodex.hbplay;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.common.lib.prefs.ConfigPrefs;
import com.dorvodex.R;
import com.dorvodex.activity.QhbApplication;

import java.text.DecimalFormat;
import java.util.Formatter;
import java.util.Locale;
import java.util.Random;

public class GrabMainActivity extends AppCompatActivity implements View.OnClickListener {

	ImageView redBagIv;
	ImageView backIv;
	TextView redMoneyTv;
	TextView goldCountTv;

	TextView timeKeepTv;
	TextView redCountTv;
	TextView goodLuckTv;

	TextView fastestTv;

	TextView buyGoldTv;
	TextView convertGoldTv;
	TextView cashTv;

	CheckBox fiveHundredCb;
	CheckBox twoThousandCb;
	CheckBox fiveThousandCb;
	CheckBox tenThousandCb;

	Random random = new Random();
	/**
	 * Shows at least one and at most two decimals, e.g. 3 gives "3.0", 12.5 gives "12.5" and 3.456
	 * gives "3.46".
	 */
	DecimalFormat decimalFormat = new DecimalFormat("#0.0#");

	/**
	 * Built while the activity is constructed on the main thread, so every message below runs on
	 * the UI thread and may touch views.
	 */
	Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			switch (message.what) {

			case 1:
				updateGoodLuckText();

				timeKeepTv.setText("倒计时：" + formatCountdown(QhbApplication.countdown));

				// Reposting from inside the handler turns message 1 into a one-second loop that
				// only removeMessages(1) in onDestroy stops.
				handler.sendEmptyMessageDelayed(1, 1000);
				break;
			case 2:
				redCountTv.setText("红包剩余：" + decimalFormat.format(QhbApplication.poolMoney) + "元");

				// nextInt(3) yields 0, 1 or 2, so the next pool refresh comes after 1000, 2000 or
				// 3000 ms.
				int interval = (random.nextInt(3) + 1) * 1000;
				handler.sendEmptyMessageDelayed(2, interval);
				break;
			// One-off refresh posted from onActivityResult; unlike 1 and 2 it does not repost
			// itself.
			case 3:

				timeKeepTv.setText("倒计时：" + formatCountdown(QhbApplication.countdown));
				redCountTv.setText("红包剩余：" + decimalFormat.format(QhbApplication.poolMoney) + "元");

				break;
			}
			return true;
		}
	});

	/**
	 * Guards against starting the two loops twice on the same instance; a new activity instance
	 * starts with false again.
	 */
	boolean started = false;
	int redBagType = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_grab_main);

		float redMoney = ConfigPrefs.getFloat(this, "redconfig", "redmoney");

		int goldBeanCount = ConfigPrefs.getInt(this, "redconfig", "goldbeans");
		boolean isFirst = ConfigPrefs.getBoolean(this, "redconfig", "isFirst");

		// The 5000-bean grant happens only while the isFirst flag is not yet true and the balance
		// is 0; storing the flag means a balance that later drops to 0 gets no new grant.
		if (!isFirst && goldBeanCount == 0) {
			goldBeanCount = 5000;
			ConfigPrefs.putBoolean(this, "redconfig", "isFirst", true);
			ConfigPrefs.putInt(this, "redconfig", "goldbeans", goldBeanCount);
		}

		backIv = (ImageView) findViewById(R.id.back_iv);
		redBagIv = (ImageView) findViewById(R.id.red_bag_iv);
		redMoneyTv = (TextView) findViewById(R.id.red_money_tv);
		goldCountTv = (TextView) findViewById(R.id.gold_count_tv);

		timeKeepTv = (TextView) findViewById(R.id.time_keep_tv);
		redCountTv = (TextView) findViewById(R.id.red_count_tv);

		goodLuckTv = (TextView) findViewById(R.id.good_luck_tv);
		fastestTv = (TextView) findViewById(R.id.fastest_tv);

		buyGoldTv = (TextView) findViewById(R.id.buy_gold_tv);
		convertGoldTv = (TextView) findViewById(R.id.red_c_gold_tv);
		cashTv = (TextView) findViewById(R.id.red_cash_tv);

		fiveHundredCb = (CheckBox) findViewById(R.id.five_hundred_tv);
		twoThousandCb = (CheckBox) findViewById(R.id.two_thousand_tv);
		fiveThousandCb = (CheckBox) findViewById(R.id.five_thousand_tv);
		tenThousandCb = (CheckBox) findViewById(R.id.ten_thousand_tv);

		redBagIv.setOnClickListener(this);
		backIv.setOnClickListener(this);

		fiveHundredCb.setOnClickListener(this);
		twoThousandCb.setOnClickListener(this);
		fiveThousandCb.setOnClickListener(this);
		tenThousandCb.setOnClickListener(this);

		buyGoldTv.setOnClickListener(this);
		convertGoldTv.setOnClickListener(this);
		cashTv.setOnClickListener(this);

		// Matches the initial redBagType of 0.
		fiveHundredCb.setChecked(true);

		redMoneyTv.setText(decimalFormat.format(redMoney) + "元");
		goldCountTv.setText(goldBeanCount + "");

		updateGoodLuckText();
		timeKeepTv.setText("倒计时：" + formatCountdown(QhbApplication.countdown));
		redCountTv.setText("红包剩余：" + decimalFormat.format(QhbApplication.poolMoney) + "元");

		if (!started) {

			started = true;
			handler.sendEmptyMessageDelayed(1, 1000);
			handler.sendEmptyMessageDelayed(2, 1000);

		}

	}

	/**
	 * A countdown higher than the last one seen (lastCountdown) starts a new round and stores a new
	 * line in bestLuckText. Copying countdown into lastCountdown makes that happen once per round. The
	 * amount in the line is then highlighted.
	 */
	private void updateGoodLuckText() {
		// The countdown went up, so a new round started: build a new top-winner line
		if (QhbApplication.countdown > QhbApplication.lastCountdown) {

			String millisText = System.currentTimeMillis() + "";
			// The number is 1010000000 plus the last six digits of the current millis (0–999999)
			// plus a random 0–999999, so it stays between 1010000000 and 1011999998, inside int
			// range. The amount is (1500 + 0..499) / 100f, i.e. 15.0 to 19.99.
			QhbApplication.bestLuckText = "上场手气王：" + (1010000000 + Integer.parseInt(millisText.substring(millisText.length() - 6)) + random.nextInt(1000000)) + " 领取了" + ((1500 + random.nextInt(500)) / 100f) + "元";
		}
		QhbApplication.lastCountdown = QhbApplication.countdown;

		// Relies on bestLuckText holding "领取了" (3 chars, hence +3) followed later by "元". The span is
		// the text between them.
		int playMoneyStartIndex = QhbApplication.bestLuckText.lastIndexOf("领取了") + 3;
		int playMoneyEndIndex = QhbApplication.bestLuckText.lastIndexOf("元");

		SpannableString spannable = new SpannableString(QhbApplication.bestLuckText);
		highlightText(playMoneyStartIndex, playMoneyEndIndex, goodLuckTv, spannable);
	}

	/**
	 * Colors characters from index from up to but not including end; EXCLUSIVE_EXCLUSIVE keeps
	 * text later inserted at either edge uncolored.
	 */
	private void highlightText(final int from, final int end, TextView textView, SpannableString text) {
		text.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.sum_color)), from,
				end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		textView.setText(text);
	}

	/**
	 * Clears all four boxes and resets their text color; each caller then checks exactly one box.
	 */
	private void resetCheckboxes() {
		fiveHundredCb.setChecked(false);
		twoThousandCb.setChecked(false);
		fiveThousandCb.setChecked(false);
		tenThousandCb.setChecked(false);

		fiveHundredCb.setTextColor(getResources().getColor(R.color.chose_yellow));
		twoThousandCb.setTextColor(getResources().getColor(R.color.chose_yellow));
		fiveThousandCb.setTextColor(getResources().getColor(R.color.chose_yellow));
		tenThousandCb.setTextColor(getResources().getColor(R.color.chose_yellow));
	}

	/**
	 * Shrinks the bag to 80% around its centre over 500 ms; with fillAfter false it snaps back to
	 * full size afterwards.
	 */
	private void animateRedBag() {
		ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0.8f, 1, 0.8f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);

		scaleAnimation.setDuration(500);
		scaleAnimation.setFillAfter(false);

		redBagIv.setAnimation(scaleAnimation);
		scaleAnimation.startNow();

	}

	/**
	 * Worked example: 3725 gives hours 1, minutes 2, seconds 5 and so "1:02:05"; 125 has no hours
	 * and gives "02:05".
	 */
	public String formatCountdown(int totalSeconds) {
		StringBuilder formatBuilder = new StringBuilder();
		Formatter formatter = new Formatter(formatBuilder, Locale.getDefault());

		int seconds = totalSeconds % 60;
		int minutes = (totalSeconds / 60) % 60;
		int hours = totalSeconds / 3600;

		return hours > 0 ? formatter.format("%d:%02d:%02d", hours, minutes, seconds).toString() : formatter.format("%02d:%02d", minutes, seconds).toString();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// OpenRedBagActivity sets result 1 after a successful open, so countdown and pool are
		// redrawn at once; the balances are redrawn by onResume.
		if (resultCode == 1) {
			handler.sendEmptyMessage(3);
		}
	}

	@Override
	public void onClick(View v) {

		int vId = v.getId();
		if (vId == R.id.back_iv) {

			finish();

		} else if (vId == R.id.red_bag_iv) {

			animateRedBag();

			Intent intent = new Intent(this, OpenRedBagActivity.class);
			// OpenRedBagActivity reads "type" to pick the bean cost and prize range.
			intent.putExtra("type", redBagType);

			// onActivityResult checks only the result code, not this request code.
			startActivityForResult(intent, 8008);
			overridePendingTransition(0, 0);

		}

		else if (vId == R.id.buy_gold_tv) {

			startActivity(new Intent(this, BuyGoldActivity.class));

		} else if (vId == R.id.red_c_gold_tv) {

			startActivity(new Intent(this, ConvertActivity.class));

		} else if (vId == R.id.red_cash_tv) {

			startActivity(new Intent(this, CashActivity.class));

		}

		else if (vId == R.id.five_hundred_tv) {

			redBagType = 0;
			// A CheckBox toggles itself on click, so tapping the checked box would uncheck it;
			// clearing all and rechecking keeps exactly one selected.
			resetCheckboxes();
			fiveHundredCb.setChecked(true);

		} else if (vId == R.id.two_thousand_tv) {

			redBagType = 1;
			resetCheckboxes();
			twoThousandCb.setChecked(true);

		} else if (vId == R.id.five_thousand_tv) {

			redBagType = 2;
			resetCheckboxes();
			fiveThousandCb.setChecked(true);

		} else if (vId == R.id.ten_thousand_tv) {

			redBagType = 3;
			resetCheckboxes();
			tenThousandCb.setChecked(true);

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the two self-reposting loops so the handler no longer updates views of a destroyed
		// activity.
		handler.removeMessages(1);
		handler.removeMessages(2);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// OpenRedBagActivity writes both values, so they are reread each time this screen comes
		// back to the front.
		float redMoney = ConfigPrefs.getFloat(this, "redconfig", "redmoney");
		int goldBeanCount = ConfigPrefs.getInt(this, "redconfig", "goldbeans");

		redMoneyTv.setText(decimalFormat.format(redMoney) + "元");
		goldCountTv.setText(goldBeanCount + "");

	}
}
