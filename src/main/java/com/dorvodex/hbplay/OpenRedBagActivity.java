/*
 * Overlay that opens one red bag. The "type" extra 0–3 sets the bean cost to 500, 2000, 5000 or
 * 10000. Tapping the bag, when pool money is above 0 and the stored bean balance covers the cost,
 * deducts the cost, adds a random prize to the stored red money, shows it, and sets result 1 so
 * GrabMainActivity refreshes. Tapping outside the bag, or pressing back, closes the screen without
 * a transition.
 */
package com.dorvodex.hbplay;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.common.lib.prefs.ConfigPrefs;
import com.dorvodex.R;
import com.dorvodex.activity.QhbApplication;

import java.math.BigDecimal;

public class OpenRedBagActivity extends AppCompatActivity implements View.OnClickListener {

	int bagType;
	/**
	 * Set to 1 once a bag is opened; read in onDestroy.
	 */
	int opened;
	int goldCost;

	LinearLayout redBagLayout;
	TextView expendGoldTv;
	TextView resultTv;
	TextView text2Tv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		View view = View.inflate(this, R.layout.activity_redbag, null);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				overridePendingTransition(0, 0);
			}
		});
		setContentView(view);

		opened = 0;
		// A type outside 0–3 matches no case below, leaving goldCost at 0.
		bagType = getIntent().getIntExtra("type", 0);
		redBagLayout = (LinearLayout) findViewById(R.id.redbag_ly);
		expendGoldTv = (TextView) findViewById(R.id.expend_gold_tv);
		resultTv = (TextView) findViewById(R.id.text_1_tv);
		text2Tv = (TextView) findViewById(R.id.text_2_tv);

		switch (bagType) {
		case 0:
			goldCost = 500;
			expendGoldTv.setText("本次消耗500金豆");
			break;
		case 1:
			goldCost = 2000;
			expendGoldTv.setText("本次消耗2000金豆");
			break;
		case 2:
			goldCost = 5000;
			expendGoldTv.setText("本次消耗5000金豆");
			break;
		case 3:
			goldCost = 10000;
			expendGoldTv.setText("本次消耗10000金豆");
			break;
		}

		redBagLayout.setOnClickListener(this);

		playOpenAnimation();

	}

	private static long randomInt(final int min, final int max) {
		// Math.random() is in [0, 1), so after rounding the result spans min..max inclusive, with
		// both ends half as likely as the values between.
		return Math.round(Math.random() * (max - min) + min);
	}

	// 80% of the time an amount between min and avg, otherwise between avg and max
	private static double randomAmount(final int avg, final int min, final int max) {
		// Amounts are in cents, so randomAmount(50, 1, 100) gives 0.01–0.50 for the low pick and
		// 0.50–1.00 for the high pick.
		double lowAmount = randomInt(min, avg) / 100.0;
		double highAmount = randomInt(avg, max) / 100.0;
		// randomInt(0, 100) is below 80 for 0..79; 0 has chance 1/200 and 1..79 have 1/100 each,
		// so the low pick wins 79.5% of the time.
		return (((randomInt(0, 100)) < 80) ? lowAmount : highAmount);
	}

	private void playOpenAnimation() {
		ScaleAnimation animation = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);

		animation.setDuration(300);
		animation.setFillAfter(true);
		redBagLayout.setAnimation(animation);
		animation.startNow();
	}

	@Override
	public void onClick(View v) {
		// This value stays only when bagType matches no case below.
		double luckyMoney = 0.01f;

		if (v.getId() == R.id.redbag_ly) {

			if (QhbApplication.poolMoney > 0) {
				// Blocks repeated taps once the pool check has passed.
				redBagLayout.setClickable(false);

				switch (bagType) {

				case 0:
					luckyMoney = randomAmount(50, 1, 100);
					break;
				case 1:
					luckyMoney = randomAmount(200, 50, 300);
					break;
				case 2:
					luckyMoney = randomAmount(500, 100, 1000);
					break;
				case 3:
					luckyMoney = randomAmount(1000, 300, 1500);
					break;
				}

				int goldBeanCount = ConfigPrefs.getInt(this, "redconfig", "goldbeans");

				if (goldBeanCount >= goldCost) {

					playOpenAnimation();

					ConfigPrefs.putInt(this, "redconfig", "goldbeans", goldBeanCount - goldCost);

					redBagLayout.setBackground(getResources().getDrawable(R.drawable.redbag_open));

					expendGoldTv.setText("继续加油哦！");
					resultTv.setText("您抢到" + luckyMoney + "元");

					resultTv.setVisibility(View.VISIBLE);

					float redMoney = ConfigPrefs.getFloat(this, "redconfig", "redmoney");
					// Building both BigDecimals from decimal strings makes the sum exact in
					// decimal digits, e.g. 12.3 + 0.45 = 12.75, before it is turned back into a
					// float.
					BigDecimal storedMoney = new BigDecimal(Float.toString(redMoney));
					BigDecimal wonMoney = new BigDecimal(Double.toString(luckyMoney));
					BigDecimal result = storedMoney.add(wonMoney);

					ConfigPrefs.putFloat(this, "redconfig", "redmoney", result.floatValue());

					opened = 1;
					// Set here, as finish() hands the result to the caller.
					setResult(1);

				} else {

					Toast.makeText(this, "余额不足，请充值金豆！", Toast.LENGTH_SHORT).show();

				}

			} else {

				Toast.makeText(this, "此轮红包已抢完，请等待下轮！", Toast.LENGTH_SHORT).show();
			}

		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (opened == 1) {

			setResult(1);
		} else {
			setResult(RESULT_CANCELED);
		}
		// Keeps the close as instant as the open.
		overridePendingTransition(0, 0);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
			overridePendingTransition(0, 0);
		}
		// Returning super's result keeps the default back handling after the explicit finish.
		return super.onKeyDown(keyCode, event);
	}
}
