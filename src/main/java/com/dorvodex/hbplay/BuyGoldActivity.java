/*
 * Lets the user pick one of five fixed gold-bean packages and a payment channel, then starts a
 * purchase through PayLauncher. onCreate binds the checkboxes and sends every click to onClick,
 * which keeps the price and payType fields in step with the checked boxes. The pay button hands
 * those two fields to pay(). The result callback clears the stored queryUrl preference and reports
 * success to Analytics, or passes any status it does not handle to PayResultManager.
 */
package com.dorvodex.hbplay;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.tracker.Analytics;
import com.dorvodex.R;
import com.dorvodex.model.HongbaoSettings;
import com.dorvodex.pay.PayLauncher;
import com.dorvodex.pay.PayResultManager;
import com.dorvodex.pay.channel.PayInfo;
import com.dorvodex.util.PrefsUtil;

public class BuyGoldActivity extends AppCompatActivity implements View.OnClickListener {
	ImageView closeIcon;
	CheckBox type1Box;
	CheckBox type2Box;
	CheckBox type3Box;
	CheckBox type4Box;
	CheckBox type5Box;
	CheckBox weixinBox;
	CheckBox alipayBox;
	TextView payButton;
	/**
	 * Starts at 2 to match type1Box, which onCreate checks; onClick later overwrites it with 2, 5,
	 * 9, 40 or 60.
	 */
	int price=2;
	/**
	 * Default channel; onCreate switches it to "weixin" when the alipay box is not visible.
	 */
	String payType="alipay";
	
	/**
	 * Builds a PayInfo from the current price and payType, tagged with vip type "beans", and
	 * launches payment. The status decides the outcome: "A001" also logs the payment and a
	 * completion event, "A005" or "A006" only clear queryUrl and show the message, and any other
	 * status goes to PayResultManager as a pending result.
	 */
	private void pay(){
        Analytics.onEvent("付费下单","金豆");
        // Final so the callback can read it; the order number and platform logged on "A001" are
        // read from this same object when the callback runs.
        final PayInfo payInfo = new PayInfo();
        payInfo.setName("金豆");
        payInfo.setPrice(price);
        payInfo.setPayType(payType);
        payInfo.setVipType("beans");
        PayLauncher.pay(this, payInfo, new PayLauncher.ResultCallback() {
            @Override
            public void onResult(String status, String msg) {
                if (status.equals("A001")) {
                     PrefsUtil.removeDefaultPref(BuyGoldActivity.this.getApplicationContext(), "queryUrl");
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();

                    Analytics.onPayment(payInfo.getPayType(), payInfo.getOrderNo(), true, payInfo.getVipType(), payInfo.getPrice(), payInfo.getPlatform());
                    Analytics.onEvent("付费完成","金豆");

                } else if(status.equals("A005") || status.equals("A006")){
                     PrefsUtil.removeDefaultPref(getApplicationContext(), "queryUrl");
                    Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
                } else {
                    PayResultManager.getInstance().showPendingResult(payInfo);
                }
            }
        });
    }

	/**
	 * Unchecks all five package boxes; each caller then checks exactly one, so the packages behave
	 * as a single-choice group.
	 */
	public void clearTypeChecks(){
		type1Box.setChecked(false);
		type2Box.setChecked(false);
		type3Box.setChecked(false);
		type4Box.setChecked(false);
		type5Box.setChecked(false);
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.close_iv) {
			finish();
			overridePendingTransition(0, 0);
		} else if (id == R.id.type_1_tv) {
			price=2;
			clearTypeChecks();
			type1Box.setChecked(true);
		} else if (id == R.id.type_2_tv) {
			price=5;
			clearTypeChecks();
			type2Box.setChecked(true);
		} else if (id == R.id.type_3_tv) {
			price=9;
			clearTypeChecks();
			type3Box.setChecked(true);
		} else if (id == R.id.type_4_tv) {
			price=40;
			clearTypeChecks();
			type4Box.setChecked(true);
		} else if (id == R.id.type_5_tv) {
			price=60;
			clearTypeChecks();
			type5Box.setChecked(true);
		} else if (id == R.id.type_wx_cb) {
			payType="weixin";
			weixinBox.setChecked(true);
			alipayBox.setChecked(false);
		} else if (id == R.id.type_zfb_cb) {
			payType="alipay";
			weixinBox.setChecked(false);
			alipayBox.setChecked(true);
		} else if (id == R.id.topay_tv) {
			pay();
		}
	}
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_buy_gold);
		closeIcon=(ImageView)findViewById(R.id.close_iv);
		type1Box=(CheckBox)findViewById(R.id.type_1_tv);
		type2Box=(CheckBox)findViewById(R.id.type_2_tv);
		type3Box=(CheckBox)findViewById(R.id.type_3_tv);
		type4Box=(CheckBox)findViewById(R.id.type_4_tv);
		type5Box=(CheckBox)findViewById(R.id.type_5_tv);
		weixinBox=(CheckBox)findViewById(R.id.type_wx_cb);
		alipayBox=(CheckBox)findViewById(R.id.type_zfb_cb);
		payButton=(TextView)findViewById(R.id.topay_tv);

		// Channel visibility comes from HongbaoSettings; a hidden box is GONE, so it takes no
		// layout space.
		weixinBox.setVisibility(HongbaoSettings.getInstance(this).isWxPayShown()?View.VISIBLE:View.GONE);
		alipayBox.setVisibility(HongbaoSettings.getInstance(this).isAlipayShown()?View.VISIBLE:View.GONE);
		closeIcon.setOnClickListener(this);
		type1Box.setOnClickListener(this);
		type2Box.setOnClickListener(this);
		type3Box.setOnClickListener(this);
		type4Box.setOnClickListener(this);
		type5Box.setOnClickListener(this);
		weixinBox.setOnClickListener(this);
		alipayBox.setOnClickListener(this);
		payButton.setOnClickListener(this);
		type1Box.setChecked(true);
		// Alipay is chosen when its box is shown; otherwise the weixin box and payType are set
		// instead, so the default always differs from the hidden one.
		if(alipayBox.getVisibility()==View.VISIBLE){
			alipayBox.setChecked(true);
		}else{
			payType="weixin";
			weixinBox.setChecked(true);
		}
	}
	/**
	 * Back closes the screen with no transition animation, and the event is still passed on to the
	 * superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			finish();
			overridePendingTransition(0, 0);
		}
		return super.onKeyDown(keyCode, event);
	}
}
