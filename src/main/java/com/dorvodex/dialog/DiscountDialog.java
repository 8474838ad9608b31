package com.dorvodex.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.tracker.Analytics;
import com.dorvodex.R;
import com.dorvodex.model.HongbaoSettings;
import com.dorvodex.model.VipInfo;
import com.dorvodex.pay.PayLauncher;
import com.dorvodex.pay.PayResultManager;
import com.dorvodex.pay.channel.PayInfo;
import com.dorvodex.util.PrefsUtil;

/**
 * Offer dialog with a fixed base price and one button per pay channel. Each channel can carry its
 * own discount from HongbaoSettings.
 */
public class DiscountDialog extends BaseDialog {
	private Activity activity;
	private VipInfo productInfo;
	private float basePrice;
	private float finalPrice;
	private String productName;
	private RelativeLayout prePriceLayout;

	public DiscountDialog(Activity activity, VipInfo productInfo, String name) {
		super(activity, R.layout.dialog_discount);
		this.activity = activity;
		this.productInfo = productInfo;
		this.productName = name;
		initViews();
	}

	/**
	 * Discount is in tenths of the price (8 means 80%), and the result is rounded to 0.1. E.g. 9.8
	 * at 8 gives 78.4 + 0.5 = 78.9, truncated to 78, so 7.8.
	 */
	private float applyDiscount(float price, float discount) {
		return (int) (price * discount + 0.5) / 10.0f;
	}

	private void pay(String channel, float discount) {
		Analytics.onEvent("付费下单", productName);
		// Only discounts strictly between 5 and 10 apply; 0, 5, 10 or anything else charges the
		// base price. initViews labels buttons with the same range, so keep both in step.
		if (discount > 5f && discount < 10f) {
			finalPrice = applyDiscount(basePrice, discount);
		} else {
			finalPrice = basePrice;
		}
		final PayInfo payInfo = new PayInfo();
		payInfo.setName(productInfo.getName());
		payInfo.setPrice(finalPrice);
		payInfo.setPayType(channel);
		payInfo.setVipType(productInfo.getKey());
		PayLauncher.pay(activity, payInfo, new PayLauncher.ResultCallback() {
			@Override
			public void onResult(String status, String message) {
				// A001 clears queryUrl, unlocks the product's features and closes the dialog. A005
				// and A006 only clear queryUrl and show the message, leaving the dialog open. Any
				// other status goes to PayResultManager as a pending result.
				if (status.equals("A001")) {
					PrefsUtil.removeDefaultPref(activity, "queryUrl");
					Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
					HongbaoSettings.getInstance(activity).applyToFeatures(payInfo.getVipType(), true);
					Analytics.onPayment(payInfo.getPayType(), payInfo.getOrderNo(), true, payInfo.getVipType(), payInfo.getPrice(), payInfo.getPlatform());
					Analytics.onEvent("付费完成", productName);
					close();
				} else if (status.equals("A005") || status.equals("A006")) {
					PrefsUtil.removeDefaultPref(activity, "queryUrl");
					Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
				} else {
					PayResultManager.getInstance().showPendingResult(payInfo);
				}
			}
		});
	}

	private void initViews() {
		// The charged price is fixed here. The current svip price from settings is shown next to
		// it for comparison.
		basePrice = 9.8f;

		((TextView) findViewById(R.id.title_tv)).setText("开通SVIP优惠礼包");
		((TextView) findViewById(R.id.price_dis_tv)).setText("¥" + basePrice);
		prePriceLayout = (RelativeLayout) findViewById(R.id.pre_price_rel);
		prePriceLayout.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.pre_price_tv)).setText("( ¥" + HongbaoSettings.getInstance(activity).findFeatureByKey("svip").getCurrPrice() + " )");
		((TextView) findViewById(R.id.price_tv)).setText("" + basePrice);

		Button btnWxPay = (Button) findViewById(R.id.wx_btn);
		Button btnAliPay = (Button) findViewById(R.id.alipay_btn);
		Button btnQQPay = (Button) findViewById(R.id.qq_btn);
		Button btnUnionPay = (Button) findViewById(R.id.union_btn);
		// Button labels name the discount only inside the same (5, 10) range that pay() applies.
		if (HongbaoSettings.getInstance(activity).getUnionPayDiscount() > 5f && HongbaoSettings.getInstance(activity).getUnionPayDiscount() < 10f) {
			btnUnionPay.setText("银联支付（限时" + HongbaoSettings.getInstance(activity).getUnionPayDiscount() + "折）");
		}
		if (HongbaoSettings.getInstance(activity).getQqPayDiscount() > 5f && HongbaoSettings.getInstance(activity).getQqPayDiscount() < 10f) {
			btnQQPay.setText("QQ支付（限时" + HongbaoSettings.getInstance(activity).getQqPayDiscount() + "折）");
		}
		if (HongbaoSettings.getInstance(activity).getAlipayDiscount() > 5f && HongbaoSettings.getInstance(activity).getAlipayDiscount() < 10f) {
			btnAliPay.setText("支付宝支付（限时" + HongbaoSettings.getInstance(activity).getAlipayDiscount() + "折）");
		}
		if (HongbaoSettings.getInstance(activity).getWxPayDiscount() > 5f && HongbaoSettings.getInstance(activity).getWxPayDiscount() < 10f) {
			btnWxPay.setText("微信支付（限时" + HongbaoSettings.getInstance(activity).getWxPayDiscount() + "折）");
		}
		// Each click reads the channel's discount at that moment, not the value used for the
		// label.
		btnWxPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pay("weixin", HongbaoSettings.getInstance(activity).getWxPayDiscount());
			}
		});
		btnAliPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pay("alipay", HongbaoSettings.getInstance(activity).getAlipayDiscount());
			}
		});
		btnQQPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pay("QQpay", HongbaoSettings.getInstance(activity).getQqPayDiscount());
			}
		});
		btnUnionPay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				pay("Unionpay", HongbaoSettings.getInstance(activity).getUnionPayDiscount());
			}
		});
		// Hidden channels keep their listeners; visibility alone decides which ones the user can
		// pick.
		btnUnionPay.setVisibility(HongbaoSettings.getInstance(activity).isUnionPayShown() ? View.VISIBLE : View.GONE);
		btnQQPay.setVisibility(HongbaoSettings.getInstance(activity).isQqPayShown() ? View.VISIBLE : View.GONE);
		btnAliPay.setVisibility(HongbaoSettings.getInstance(activity).isAlipayShown() ? View.VISIBLE : View.GONE);
		btnWxPay.setVisibility(HongbaoSettings.getInstance(activity).isWxPayShown() ? View.VISIBLE : View.GONE);
	}
}
