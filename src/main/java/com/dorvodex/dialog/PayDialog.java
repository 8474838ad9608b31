/*
 * Shows a purchase dialog in which the user first picks a channel row and then taps a single pay
 * button. initViews sets a base price from the item, subtracting any positive discount amount the
 * item carries and showing the undiscounted price in a separate row. It then wires four channel
 * rows that behave as a single-choice group. Selecting a row records payMethod and calls
 * selectMethod, which sets payPrice from that channel's rate or from the base price. One visible
 * channel is preselected in a fixed order, so both fields are set before the first tap on pay. The
 * pay button logs an event per feature key and launches the payment with the same status handling
 * as the button-per-channel dialog.
 */
package com.dorvodex.dialog;

import android.app.Activity;
import android.view.View;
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

public class PayDialog extends BaseDialog {
    private Activity activity;
    private VipInfo item;
    /**
     * originalPrice starts as the item price and is replaced by the reduced, rounded base when the
     * item has its own discount; payPrice is the amount actually charged.
     */
    private float originalPrice, payPrice;
    /**
     * Row showing the undiscounted item price; selectMethod decides whether it stays visible.
     */
    private RelativeLayout preRelative;
    private TextView priceText, prePriceText;
    /**
     * Holds the channel string passed to PayLauncher; it stays null until a row is selected or
     * preselected.
     */
    private String payMethod;

    public PayDialog(Activity activity, VipInfo item) {
        super(activity, R.layout.dialog_pay);
        this.activity = activity;
        this.item = item;
        initViews();
    }

    // rounds the price to one decimal place
    private float discountPrice(float originalPrice) {
        // Rate 10 multiplies by 10 and divides back, so only the rounding takes effect: 12.34
        // gives 123.4 + 0.5 = 123.9, truncated to 123, returned as 12.3.
        return applyDiscount(originalPrice, 10);
    }

    // discountRate is given in tenths (e.g. 8 for 80%); the result is rounded to one decimal place
    private float applyDiscount(float originalPrice, float discountRate) {
        // Example: a base of 25 at rate 8 gives 200 + 0.5 = 200.5, truncated to 200, returned as
        // 20.0.
        int rounded = (int) (originalPrice * discountRate + 0.5);
        return rounded / 10.0f;
    }

    // offers SVIP for half of the price difference after buying another feature
    private void showSvipHint(PayInfo payInfo) {
        // Same SVIP offer as in the button-per-channel dialog, logged under a different source
        // label.
        if (!payInfo.getVipType().equals("svip") && !payInfo.getVipType().equals("mystery")) {
            VipInfo hintItem = new VipInfo();
            hintItem.setKey("svip");
            hintItem.setName("SVIP功能");
            float svipPrice = HongbaoSettings.getInstance(activity).findFeatureByKey("svip").getCurrPrice();
            hintItem.setCurrPrice((int) ((svipPrice - payInfo.getPrice()) / 2.0F * 10.0F + 0.5) / 10.0F);
            new DiscountDialog(activity, hintItem, "设置优惠-SVIP").show();
        }
    }

    private void selectMethod(float discount) {
        // Channel discounts stack on the item's own discount: an item at 30 with discountPrice 5
        // has a base of 25, and rate 8 then charges 20.0 while the row still shows 30.
        if (discount > 5 && discount < 10) {
            preRelative.setVisibility(View.VISIBLE);
            payPrice = applyDiscount(originalPrice, discount);
            priceText.setText(payPrice + "元");
        } else {
            // The undiscounted row is hidden only when neither the channel nor the item has a
            // discount, so it stays visible whenever the item's own reduction applies.
            if (item.getDiscountPrice() <= 0) {
                preRelative.setVisibility(View.GONE);
            }
            payPrice = originalPrice;
            priceText.setText(payPrice + "元");
        }
    }

    private void initViews() {
        // The undiscounted text must be set before the reassignment at the discount step, because
        // originalPrice is overwritten there.
        originalPrice = item.getCurrPrice();
        TextView nameText = (TextView) findViewById(R.id.name_tv);
        nameText.setText(item.getName());

        preRelative = (RelativeLayout) findViewById(R.id.pre_price_rel);
        // Shown unconditionally here; selectMethod, which runs during preselection, may hide it
        // again.
        preRelative.setVisibility(View.VISIBLE);
        prePriceText = (TextView) findViewById(R.id.pre_price_tv);
        prePriceText.setText(originalPrice + "元");
        // A zero or negative discountPrice leaves the price untouched; otherwise the difference is
        // rounded to one decimal, so 29.99 minus 5 becomes 25.0.
        if (item.getDiscountPrice() > 0) {
            originalPrice = discountPrice(originalPrice - item.getDiscountPrice());
        }

        priceText = (TextView) findViewById(R.id.price_tv);
        // Provisional text that selectMethod replaces as soon as a channel is preselected.
        priceText.setText(originalPrice + "元");

        // The rate-to-channel pairing here must match the row handlers and the preselection below:
        // union getUnionPayDiscount, QQ getQqPayDiscount, alipay getAlipayDiscount, weixin getWxPayDiscount.
        if (HongbaoSettings.getInstance(activity).getUnionPayDiscount() > 5 && HongbaoSettings.getInstance(activity).getUnionPayDiscount() < 10) {
            ((TextView) findViewById(R.id.union_event_tv)).setText("（限时" + HongbaoSettings.getInstance(activity).getUnionPayDiscount() + "折）");
        }
        // The label appears only inside the same open 5-to-10 range that selectMethod applies, so
        // the shown rate matches what is charged.
        if (HongbaoSettings.getInstance(activity).getQqPayDiscount() > 5 && HongbaoSettings.getInstance(activity).getQqPayDiscount() < 10) {
            ((TextView) findViewById(R.id.qq_event_tv)).setText("（限时" + HongbaoSettings.getInstance(activity).getQqPayDiscount() + "折）");
        }
        if (HongbaoSettings.getInstance(activity).getAlipayDiscount() > 5 && HongbaoSettings.getInstance(activity).getAlipayDiscount() < 10) {
            ((TextView) findViewById(R.id.alipay_event_tv)).setText("（限时" + HongbaoSettings.getInstance(activity).getAlipayDiscount() + "折）");
        }
        if (HongbaoSettings.getInstance(activity).getWxPayDiscount() > 5 && HongbaoSettings.getInstance(activity).getWxPayDiscount() < 10) {
            ((TextView) findViewById(R.id.wx_event_tv)).setText("（限时" + HongbaoSettings.getInstance(activity).getWxPayDiscount() + "折）");
        }
        // Declared final so each row's listener can clear the other three.
        final RelativeLayout wxRel = (RelativeLayout) findViewById(R.id.wx_rel);
        final RelativeLayout alipayRel = (RelativeLayout) findViewById(R.id.alipay_rel);
        final RelativeLayout qqRel = (RelativeLayout) findViewById(R.id.qq_rel);
        final RelativeLayout unionRel = (RelativeLayout) findViewById(R.id.union_rel);

        wxRel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the row that is already selected does nothing, so the price is not
                // recomputed; otherwise the handler picks this row, reprices, and deselects the
                // other three.
                if (!wxRel.isSelected()) {
                    payMethod = "weixin";
                    selectMethod(HongbaoSettings.getInstance(activity).getWxPayDiscount());
                    wxRel.setSelected(true);
                    unionRel.setSelected(false);
                    qqRel.setSelected(false);
                    alipayRel.setSelected(false);
                }
            }
        });

        alipayRel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!alipayRel.isSelected()) {
                    payMethod = "alipay";
                    selectMethod(HongbaoSettings.getInstance(activity).getAlipayDiscount());
                    alipayRel.setSelected(true);
                    unionRel.setSelected(false);
                    qqRel.setSelected(false);
                    wxRel.setSelected(false);
                }
            }
        });
        qqRel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!qqRel.isSelected()) {
                    payMethod = "QQpay";
                    selectMethod(HongbaoSettings.getInstance(activity).getQqPayDiscount());
                    qqRel.setSelected(true);
                    unionRel.setSelected(false);
                    alipayRel.setSelected(false);
                    wxRel.setSelected(false);
                }
            }
        });
        unionRel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!unionRel.isSelected()) {
                    payMethod = "Unionpay";
                    selectMethod(HongbaoSettings.getInstance(activity).getUnionPayDiscount());
                    unionRel.setSelected(true);
                    qqRel.setSelected(false);
                    alipayRel.setSelected(false);
                    wxRel.setSelected(false);
                }
            }
        });

        // preselect the first enabled channel: alipay, union, QQ, then weixin
        if (HongbaoSettings.getInstance(activity).isAlipayShown()) {
            // The rate is read from settings again on each selection, so whichever row is picked
            // first sets payPrice.
            payMethod = "alipay";
            alipayRel.setSelected(true);
            selectMethod(HongbaoSettings.getInstance(activity).getAlipayDiscount());
        } else {
            alipayRel.setVisibility(View.GONE);
        }
        if (HongbaoSettings.getInstance(activity).isUnionPayShown()) {
            // alipayRel was selected just above when alipay is enabled, so union is chosen only
            // when alipay is not.
            if (!alipayRel.isSelected()) {
                payMethod = "Unionpay";
                unionRel.setSelected(true);
                selectMethod(HongbaoSettings.getInstance(activity).getUnionPayDiscount());
            }
        } else {
            unionRel.setVisibility(View.GONE);
        }
        if (HongbaoSettings.getInstance(activity).isQqPayShown()) {
            // Picked only when neither alipay nor union already holds the selection.
            if (!alipayRel.isSelected() && !unionRel.isSelected()) {
                payMethod = "QQpay";
                qqRel.setSelected(true);
                selectMethod(HongbaoSettings.getInstance(activity).getQqPayDiscount());
            }
        } else {
            qqRel.setVisibility(View.GONE);
        }
        if (HongbaoSettings.getInstance(activity).isWxPayShown()) {
            // Picked last; if no flag is set, no row is shown or selected, payMethod stays null
            // and payPrice keeps its default of 0.
            if (!unionRel.isSelected() && !qqRel.isSelected() && !alipayRel.isSelected()) {
                payMethod = "weixin";
                wxRel.setSelected(true);
                selectMethod(HongbaoSettings.getInstance(activity).getWxPayDiscount());
            }
        } else {
            wxRel.setVisibility(View.GONE);
        }

        findViewById(R.id.pay_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Keys not listed here, including any unknown key, log no event, but the payment
                // still proceeds.
                switch (item.getKey()) {
                    case "svip":
                        Analytics.trackEvent("点击", "设置-SVIP支付");
                        break;
                    case "disturb":
                        Analytics.trackEvent("点击", "设置-智能干扰支付");
                        break;
                    case "unlock":
                        Analytics.trackEvent("点击", "设置-熄屏抢支付");
                        break;
                    case "min":
                        Analytics.trackEvent("点击", "设置-躲避小包支付");
                        break;
                    case "ad":
                        Analytics.trackEvent("点击", "设置-关闭广告支付");
                        break;
                    case "thank":
                        Analytics.trackEvent("点击", "设置-自动答谢支付");
                        break;
                    case "best":
                        Analytics.trackEvent("点击", "设置-手气最佳支付");
                        break;
                    case "speedup":
                        Analytics.trackEvent("点击", "设置-加速抢支付");
                        break;
                    case "mystery":
                        Analytics.trackEvent("点击", "设置-神秘功能支付");
                        break;
                    case "big":
                        Analytics.trackEvent("点击", "设置-抢大包支付");
                        break;
                }

                // Price and method are taken as they stand at tap time, that is, from the last row
                // selection.
                final PayInfo payInfo = new PayInfo();
                payInfo.setName(item.getName());
                payInfo.setPrice(payPrice);
                payInfo.setPayType(payMethod);
                payInfo.setVipType(item.getKey());
                PayLauncher.pay(activity, payInfo, new PayLauncher.ResultCallback() {
                    @Override
                    public void onResult(String status, String message) {
                        // "A001" unlocks the feature, records the payment, may open the SVIP offer
                        // and closes; "A005" and "A006" clear queryUrl and show the message; any
                        // other status goes to the pending view.
                        if (status.equals("A001")) {
                            PrefsUtil.removeDefaultPref(activity, "queryUrl");
                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                            HongbaoSettings.getInstance(activity).applyToFeatures(payInfo.getVipType(), true);
                            Analytics.trackPayment(payInfo.getPayType(), payInfo.getOrderNo(), true, payInfo.getVipType(), payInfo.getPrice(), payInfo.getPlatform());
                            showSvipHint(payInfo);
                            close();
                        } else if (!status.equals("A005") && !status.equals("A006")) {
                            PayResultManager.getInstance().showPendingResult(payInfo);
                        } else {
                            PrefsUtil.removeDefaultPref(activity, "queryUrl");
                            Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }
}
