/*
 * Shows a purchase dialog for one feature item, with one button per payment channel; a tap on a
 * button pays at once. The constructor runs initViews, which copies the item's current price,
 * fills the title, description and product code from the item key, labels each channel with its
 * configured rate when that rate lies strictly between 5 and 10, and hides channels whose flag is
 * off. A tap calls pay with the channel name and a rate read fresh from HongbaoSettings; pay
 * builds a PayInfo and hands it to PayLauncher. The callback then unlocks the feature and offers
 * an SVIP upsell, or routes the order to PayResultManager, or only shows the message.
 */
package com.dorvodex.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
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

public class MainPayDialog extends BaseDialog {
    private Activity activity;
    private VipInfo item;
    /**
     * price is copied from the item once in initViews; discountedPrice is recomputed on every tap
     * in pay and is what gets charged.
     */
    private float price, discountedPrice;
    private TextView priceText;
    /**
     * Stays 0 when the item key matches none of the six cases in initViews; it is sent to
     * Analytics.trackProduct on every tap.
     */
    private int productCode;

    public MainPayDialog(Activity activity, VipInfo item) {
        super(activity, R.layout.dialog_mainpay);
        this.activity = activity;
        this.item = item;
        initViews();
    }

    // discountRate is given in tenths (e.g. 8 for 80%); the result is rounded to one decimal place
    private float applyDiscount(float originalPrice, float discountRate) {
        // Casting to int truncates, so adding 0.5 first rounds half up for positive values: price
        // 12.8 at rate 8 gives 102.4 + 0.5 = 102.9, truncated to 102, returned as 10.2.
        int rounded = (int) (originalPrice * discountRate + 0.5);
        return rounded / 10.0f;
    }

    // offers SVIP for half of the price difference after buying another feature
    private void showSvipHint(PayInfo payInfo) {
        // The offer price is half the gap to the SVIP price, rounded to one decimal: SVIP 30 after
        // paying 10.2 gives (30 - 10.2) / 2 = 9.9. The svip lookup is dereferenced directly, so
        // settings must contain an svip entry.
        if (!payInfo.getVipType().equals("svip") && !payInfo.getVipType().equals("mystery")) {
            VipInfo hintItem = new VipInfo();
            hintItem.setKey("svip");
            hintItem.setName("SVIP功能");
            float svipPrice = HongbaoSettings.getInstance(activity).findFeatureByKey("svip").getCurrPrice();
            hintItem.setCurrPrice((int) ((svipPrice - payInfo.getPrice()) / 2.0F * 10.0F + 0.5) / 10.0F);
            new DiscountDialog(activity, hintItem, "主页优惠-SVIP").show();
        }
    }

    private void pay(String payType, float discount) {
        Analytics.trackProduct(productCode);
        // Rates outside the open range 5 to 10, including 0, 5 and 10, charge the full price;
        // these are the same bounds that decide whether a button shows its rate, so the label and
        // the charge agree. Rate 8 on price 20 charges 16.0.
        if (discount > 5 && discount < 10) {
            discountedPrice = applyDiscount(price, discount);
        } else {
            discountedPrice = price;
        }
        // The anonymous callback reads this same PayInfo for analytics and the upsell, so it is
        // final.
        final PayInfo payInfo = new PayInfo();
        payInfo.setName(item.getName());
        payInfo.setPrice(discountedPrice);
        payInfo.setPayType(payType);
        payInfo.setVipType(item.getKey());
        PayLauncher.pay(activity, payInfo, new PayLauncher.ResultCallback() {
            @Override
            public void onResult(String status, String message) {
                // On "A001" the stored queryUrl is cleared, the feature is marked unlocked through
                // applyToFeatures, the payment is recorded, the SVIP offer may open, and only then
                // does this dialog close.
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

    private void initViews() {
        // The price is taken once, so later changes to the item are not reflected in this dialog.
        price = item.getCurrPrice();
        TextView titleText = (TextView) findViewById(R.id.title_tv);
        titleText.setText("开通" + item.getName());
        TextView contText = (TextView) findViewById(R.id.cont_tv);
        // The key must be non-null for the string switch; an unknown key leaves the description
        // text as laid out and productCode at 0.
        switch (item.getKey()) {
            case "svip":
                productCode = 1010;
                contText.setText("将为您开通所有VIP功能\n并且享受永久使用权");
                break;
            case "min":
                productCode = 1016;
                contText.setText("系统自动通过分析运算\n智能躲避最小红包");
                break;
            case "best":
                productCode = 1008;
                contText.setText("系统将通过数据运算和分析\n帮助您提高抢到手气最佳包的概率");
                break;
            case "speedup":
                productCode = 1018;
                contText.setText("系统自动优化内存\n可以以最快的速度抢到红包");
                break;
            case "mystery":
                productCode = 1012;
                contText.setText("此功能包含一项隐藏服务\n会让您有意想不到的惊喜哦");
                break;
            case "big":
                productCode = 1020;
                contText.setText("系统自动锁定大包出现时段\n立即提高抢大包的概率");
                break;
            default:
                break;
        }

        priceText = (TextView) findViewById(R.id.price_tv);
        // Concatenating with an empty string shows the float's default text, such as 12.8 or 10.0,
        // with no currency suffix.
        priceText.setText(price + "");
        Button wxBtn = (Button) findViewById(R.id.wx_btn);
        Button alipayBtn = (Button) findViewById(R.id.alipay_btn);
        Button qqBtn = (Button) findViewById(R.id.qq_btn);
        Button unionBtn = (Button) findViewById(R.id.union_btn);

        // Each channel reads its rate from its own getter: union uses getUnionPayDiscount, QQ getQqPayDiscount,
        // alipay getAlipayDiscount and weixin getWxPayDiscount. The click handlers below must keep the same
        // pairing, or the label and the charge disagree.
        if (HongbaoSettings.getInstance(activity).getUnionPayDiscount() > 5 && HongbaoSettings.getInstance(activity).getUnionPayDiscount() < 10) {
            unionBtn.setText("银联支付（限时" + HongbaoSettings.getInstance(activity).getUnionPayDiscount() + "折）");
        }
        if (HongbaoSettings.getInstance(activity).getQqPayDiscount() > 5 && HongbaoSettings.getInstance(activity).getQqPayDiscount() < 10) {
            qqBtn.setText("QQ支付（限时" + HongbaoSettings.getInstance(activity).getQqPayDiscount() + "折）");
        }
        if (HongbaoSettings.getInstance(activity).getAlipayDiscount() > 5 && HongbaoSettings.getInstance(activity).getAlipayDiscount() < 10) {
            alipayBtn.setText("支付宝支付（限时" + HongbaoSettings.getInstance(activity).getAlipayDiscount() + "折）");
        }
        if (HongbaoSettings.getInstance(activity).getWxPayDiscount() > 5 && HongbaoSettings.getInstance(activity).getWxPayDiscount() < 10) {
            wxBtn.setText("微信支付（限时" + HongbaoSettings.getInstance(activity).getWxPayDiscount() + "折）");
        }

        // Each handler reads its rate again at tap time rather than reusing the value used for the
        // label, so a settings change after the dialog opens changes the charge but not the label.
        wxBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pay("weixin", HongbaoSettings.getInstance(activity).getWxPayDiscount());
            }
        });
        alipayBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pay("alipay", HongbaoSettings.getInstance(activity).getAlipayDiscount());
            }
        });
        qqBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pay("QQpay", HongbaoSettings.getInstance(activity).getQqPayDiscount());
            }
        });
        unionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pay("Unionpay", HongbaoSettings.getInstance(activity).getUnionPayDiscount());
            }
        });

        // Each button is shown only when its flag is set: union with isUnionPayShown, QQ with
        // isQqPayShown, alipay with isAlipayShown and weixin with isWxPayShown. With all four off,
        // the dialog offers no way to pay.
        if (HongbaoSettings.getInstance(activity).isUnionPayShown()) {
            unionBtn.setVisibility(View.VISIBLE);
        } else {
            unionBtn.setVisibility(View.GONE);
        }
        if (HongbaoSettings.getInstance(activity).isQqPayShown()) {
            qqBtn.setVisibility(View.VISIBLE);
        } else {
            qqBtn.setVisibility(View.GONE);
        }
        if (HongbaoSettings.getInstance(activity).isAlipayShown()) {
            alipayBtn.setVisibility(View.VISIBLE);
        } else {
            alipayBtn.setVisibility(View.GONE);
        }
        if (HongbaoSettings.getInstance(activity).isWxPayShown()) {
            wxBtn.setVisibility(View.VISIBLE);
        } else {
            wxBtn.setVisibility(View.GONE);
        }
    }
}
