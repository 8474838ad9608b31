/*
 * Bottom-sheet recharge dialog: the user picks one of six amounts and one of three payment
 * channels, PayLauncher charges the resulting amount, and a successful charge credits the local
 * balance and reports the recharge to the server. Both ViewSelector listeners feed into
 * updatePrice, which alone writes price, payChannel and money. pay reads money and payChannel, so
 * they hold values only after a selection has reached updatePrice. A channel discount from
 * HongbaoSettings applies only when it is strictly between 5 and 10.
 */
package com.dorvodex.group.dialog;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.tracker.Analytics;
import com.dorvodex.R;
import com.dorvodex.dialog.BaseDialog;
import com.dorvodex.group.model.UserInfo;
import com.dorvodex.group.model.ViewSelector;
import com.dorvodex.model.HongbaoSettings;
import com.dorvodex.pay.PayLauncher;
import com.dorvodex.pay.PayResultManager;
import com.dorvodex.pay.channel.PayInfo;
import com.dorvodex.util.ParamSigner;
import com.dorvodex.util.HttpUtils;
import com.dorvodex.util.PrefsUtil;

/**
 * 支付对话框
 *
 */

public class PayDialog extends BaseDialog {
    private Activity activity;
    /**
     * Amount actually charged and credited: price after any channel discount, set in updatePrice.
     */
    private float money;

    private ViewSelector priceGroup;
    private ViewSelector channelGroup;

    /**
     * Undiscounted amount of the selected price tile; kept as is when only the channel changes.
     */
    private float price;
    /**
     * Channel key handed to PayInfo: alipay, QQpay or weixin once a channel has been chosen.
     */
    private String payChannel;

    public PayDialog(Activity activity) {
        super(activity, R.layout.dialog_group_pay);
        this.activity = activity;

        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setGravity(Gravity.BOTTOM);
        setAnimations(R.anim.slide_up, R.anim.slide_down);
        initViews();
    }

    /**
     * Discount is in tenths, so price * discount is ten times the result; adding 0.5 and
     * truncating rounds it to a whole number before dividing by 10, leaving one decimal place.
     * Example: 50 at 8 gives 400.5, then 400, then 40.0; 10 at 9.5 gives 95.5, then 95, then 9.5.
     */
    private float applyDiscount(float price, float discount) {
        return ((int)(price * discount + 0.5)) / 10f;
    }

    /**
     * Credits the local balance by money before the request is sent, then calls
     * update_memberBalance with the order number; sign() covers the six params added here and is
     * appended under the key sign.
     */
    private void submitRecharge(String orderNo){
        UserInfo.getInstance().addBalance(money);
        ParamSigner paramSigner = new ParamSigner();
        paramSigner.addParam("uid", UserInfo.getInstance().getUid())
                .addParam("face", UserInfo.getInstance().getAvatar())
                .addParam("nickname", UserInfo.getInstance().getNickname())
                .addParam("name","充值")
                .addParam("money", money+"")
                .addParam("orderno", orderNo);
        String updateMoneyUrl = "http://api.example/cgi/api.ashx/update_memberBalance?";
        updateMoneyUrl += paramSigner.buildUrl("sign", paramSigner.sign());
        // A success reply is ignored; only an error gives feedback, posted through runOnUiThread
        // so the toast is made on the main thread whatever thread runs the callback.
        HttpUtils.fetchTextAsync(updateMoneyUrl, new HttpUtils.ResultCallback<String>() {

            @Override
            public void onSuccess(String data) {
            }

            @Override
            public void onError(Exception e) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity, "网络异常！", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    private void initViews() {
        // Matches the first price tile so price has a value before any selection.
        price = 10.0f;
        TextView sumTextView = (TextView) findViewById(R.id.sum_tv);
        // Balance is read once when the dialog is built and is not refreshed here.
        sumTextView.setText("账户余额(元)：" + UserInfo.getInstance().getBalance());

        priceGroup = new ViewSelector();
        // Add order defines the index passed to updatePrice: 0 to 5 map to 10, 20, 50, 100, 200
        // and 500.
        priceGroup.addViewById(this, R.id.price10_tv);
        priceGroup.addViewById(this, R.id.price20_tv);
        priceGroup.addViewById(this, R.id.price50_tv);
        priceGroup.addViewById(this, R.id.price100_tv);
        priceGroup.addViewById(this, R.id.price200_tv);
        priceGroup.addViewById(this, R.id.price500_tv);
        priceGroup.setListener(new ViewSelector.OnSelectListener() {
            @Override
            public void onItemSelected(View view, int index) {
                // Reacts only when the tapped index differs from the one getSelectedIndex reports,
                // and recomputes with the current channel so its discount stays applied.
                if (index != priceGroup.getSelectedIndex()) {
                    updatePrice(index, channelGroup.getSelectedIndex());
                }
            }
        });

        channelGroup = new ViewSelector();
        // Each channel is hidden right after it is added, by its fixed index, so these adds must
        // keep this order: 0 Alipay, 1 QQ, 2 WeChat, matching the cases in updatePrice.
        channelGroup.addViewById(this, R.id.alipay_rel);
        if(!HongbaoSettings.getInstance(activity).isAlipayShown()){
            channelGroup.getView(0).setVisibility(View.GONE);
        }
        channelGroup.addViewById(this, R.id.qq_rel);
        if(!HongbaoSettings.getInstance(activity).isQqPayShown()){
            channelGroup.getView(1).setVisibility(View.GONE);
        }
        channelGroup.addViewById(this, R.id.wx_rel);
        if(!HongbaoSettings.getInstance(activity).isWxPayShown()){
            channelGroup.getView(2).setVisibility(View.GONE);
        }
        channelGroup.setListener(new ViewSelector.OnSelectListener() {
            @Override
            public void onItemSelected(View view, int index) {
                if (index != channelGroup.getSelectedIndex()) {
                    onChannelSelected(index);
                }
            }
        });

        priceGroup.selectFirstVisible();
        channelGroup.selectFirstVisible();

        // The promo label uses the same strict 5 to 10 range as updatePrice, so a label appears
        // exactly when that channel's charge is discounted; a discount of 5 or 10 shows no label
        // and charges full price.
        if(HongbaoSettings.getInstance(activity).getQqPayDiscount()>5 && HongbaoSettings.getInstance(activity).getQqPayDiscount()<10){
            TextView qqEventTv = (TextView) findViewById(R.id.qq_event_tv);
            qqEventTv.setText("（限时" +
                    HongbaoSettings.getInstance(activity).getQqPayDiscount() + "折）");
        }
        if(HongbaoSettings.getInstance(activity).getAlipayDiscount()>5 && HongbaoSettings.getInstance(activity).getAlipayDiscount()<10){
            TextView zfbEventTv = (TextView) findViewById(R.id.alipay_event_tv);
            zfbEventTv.setText("（限时" +
                    HongbaoSettings.getInstance(activity).getAlipayDiscount() + "折）");
        }
        if(HongbaoSettings.getInstance(activity).getWxPayDiscount()>5 && HongbaoSettings.getInstance(activity).getWxPayDiscount()<10){
            TextView wxEventTv = (TextView) findViewById(R.id.wx_event_tv);
            wxEventTv.setText("（限时" +
                    HongbaoSettings.getInstance(activity).getWxPayDiscount() + "折）");
        }
        findViewById(R.id.pay_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
    }

    /**
     * Passing -1 as the price index leaves price unchanged, so switching channel only reapplies
     * the discount.
     */
    private void onChannelSelected(int index) {
        updatePrice(-1, index);
    }

    private void pay() {
        // Logs one analytics event per selected price index; an index outside 0 to 5 logs nothing.
        switch (priceGroup.getSelectedIndex()){
            case 0:
                Analytics.event("点击","红包群支付10");
                break;
            case 1:
                Analytics.event("点击","红包群支付20");
                break;
            case 2:
                Analytics.event("点击","红包群支付50");
                break;
            case 3:
                Analytics.event("点击","红包群支付100");
                break;
            case 4:
                Analytics.event("点击","红包群支付200");
                break;
            case 5:
                Analytics.event("点击","红包群支付500");
                break;
        }
        final PayInfo payInfo = new PayInfo();
        payInfo.setName("红包群");
        payInfo.setPrice(money);
        payInfo.setPayType(payChannel);
        payInfo.setVipType("hbgroup");

        PayLauncher.pay(activity, payInfo, new PayLauncher.ResultCallback() {
            @Override
            public void onResult(String code, final String resultMessage) {
                // A001 clears the stored queryUrl preference, credits and reports the recharge,
                // then closes. A005 and A006 clear the preference and show the message but leave
                // the dialog open. Every other code is handed to PayResultManager as a pending
                // result.
                if (code.equals("A001")) {
                    PrefsUtil.removeDefaultPref(activity, "queryUrl");
                    Toast.makeText(activity, resultMessage, Toast.LENGTH_SHORT).show();
                    submitRecharge(payInfo.getOrderNo());
                    Analytics.report(payInfo.getPayType(),payInfo.getOrderNo(),true,payInfo.getVipType(),payInfo.getPrice(),payInfo.getPlatform());
                    close();
                } else if (code.equals("A005") || code.equals("A006")) {
                    PrefsUtil.removeDefaultPref(activity, "queryUrl");
                    Toast.makeText(activity, resultMessage, Toast.LENGTH_SHORT).show();
                } else {
                    PayResultManager.getInstance().showPendingResult(payInfo);
                }
            }
        });
    }

    /**
     * Example: price index 2 with channel 0 and an Alipay discount of 8 gives price 50 and money
     * 40.0; with a discount of 0 or an unknown channel index, money equals price.
     */
    private void updatePrice(int priceType, int channelType) {
        // priceType -1 keeps the current price
        switch (priceType) {
            case 0:
                price = 10f;
                break;
            case 1:
                price = 20f;
                break;
            case 2:
                price = 50f;
                break;
            case 3:
                price = 100f;
                break;
            case 4:
                price = 200f;
                break;
            case 5:
                price = 500f;
                break;

            default:
                break;
        }
        float discount = 0;
        switch (channelType) {
            case 0:
                payChannel = "alipay";
                discount = HongbaoSettings.getInstance(activity).getAlipayDiscount();
                break;
            case 1:
                payChannel = "QQpay";
                discount = HongbaoSettings.getInstance(activity).getQqPayDiscount();
                break;
            case 2:
                payChannel = "weixin";
                discount = HongbaoSettings.getInstance(activity).getWxPayDiscount();
                break;

            default:
                break;
        }
        if (discount>5 && discount<10) {//设置了折扣
            money = applyDiscount(price, discount);

        }else{
            money = price;
        }
    }
}
