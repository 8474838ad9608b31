/*
 * Shows a tip dialog in which the user sets an amount and pays through one of the enabled
 * channels. The amount starts at 8.88 and changes either by typing into an input field, which a
 * toggle button shows and hides together with the soft keyboard, or by a random pick from a fixed
 * list of amounts. All clicks go to one onClick that dispatches on the view id. The four channel
 * buttons call payReward, which raises amounts below 1 to 1 and launches a payment of type
 * "reward". A completed payment thanks the user and closes the dialog; other statuses go to the
 * pending view or only show the message.
 */
package com.dorvodex.dialog;

import android.app.Activity;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.tracker.Analytics;
import com.dorvodex.R;
import com.dorvodex.model.HongbaoSettings;
import com.dorvodex.pay.PayLauncher;
import com.dorvodex.pay.PayResultManager;
import com.dorvodex.pay.channel.PayInfo;
import com.dorvodex.util.CommonUtil;
import com.dorvodex.util.PrefsUtil;

import java.util.Random;

public class RewardDialog extends BaseDialog implements View.OnClickListener {
    private Activity activity;
    private Button priceBtn;
    private TextView priceText;
    private RelativeLayout priceRelative;
    private EditText priceEdit;
    /**
     * Written by the text watcher, by the random pick and by payReward's minimum check; the last
     * writer wins and its value is what gets charged.
     */
    private float rewardAmount;
    private InputMethodManager inputMethod;
    private Random random;
    /**
     * The random pick indexes this array uniformly, so each of the 28 entries is equally likely.
     */
    private float[] presetPrices = new float[]{3.99f, 5.18f, 5.20f, 5.55f, 5.68f, 5.88f, 6.66f, 6.88f, 8.88f, 9.99f, 11.11f, 12.12f, 13.14f, 15.88f, 16.88f, 18.88f, 19.99f, 20.13f, 26.88f, 28.88f, 38.88f, 55.88f, 56.88f, 58.88f, 66.66f, 66.88f, 68.88f, 88.80f};
    private TextView randomText;

    public RewardDialog(Activity activity) {
        super(activity, R.layout.dialog_reward);
        this.activity = activity;

        priceBtn = (Button) findViewById(R.id.price_btn);
        priceBtn.setOnClickListener(this);
        randomText = (TextView) findViewById(R.id.random_tv);
        randomText.setOnClickListener(this);
        rewardAmount = 8.88f;
        priceText = (TextView) findViewById(R.id.price_tv);
        // priceText mirrors rewardAmount; the typed and random paths both update it.
        priceText.setText("" + rewardAmount);
        priceText.setOnClickListener(this);
        priceRelative = (RelativeLayout) findViewById(R.id.price_rel);
        priceRelative.setOnClickListener(this);
        priceEdit = (EditText) findViewById(R.id.price_et);
        priceEdit.setOnClickListener(this);

        priceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Empty text is skipped, so clearing the field keeps the last amount; text that
                // does not parse, such as ".", is ignored, while "1." parses as 1.0.
                if (!CommonUtil.isEmpty(s)) {
                    try {
                        rewardAmount = Float.parseFloat(s.toString());
                        priceText.setText("" + rewardAmount);
                    } catch (NumberFormatException e) {
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        Button wxBtn = (Button) findViewById(R.id.wx_btn);
        wxBtn.setOnClickListener(this);
        Button alipayBtn = (Button) findViewById(R.id.alipay_btn);
        alipayBtn.setOnClickListener(this);
        Button qqBtn = (Button) findViewById(R.id.qq_btn);
        qqBtn.setOnClickListener(this);
        Button unionBtn = (Button) findViewById(R.id.union_btn);
        unionBtn.setOnClickListener(this);

        // Button visibility uses the same flag pairing as the purchase dialogs: union isUnionPayShown,
        // QQ isQqPayShown, alipay isAlipayShown, weixin isWxPayShown.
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

        // Both are used only in onClick; inputMethod shows and hides the keyboard for the input
        // row.
        inputMethod = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        random = new Random();
    }

    private void payReward(String payMethod) {
        Analytics.trackEvent("点击", "打赏支付");
        // The raised value is stored back, so 0.5 becomes 1 for this and later attempts while
        // priceText still shows 0.5.
        if (rewardAmount < 1) {
            rewardAmount = 1;
        }
        final PayInfo payInfo = new PayInfo();
        payInfo.setName("打赏");
        payInfo.setPrice(rewardAmount);
        payInfo.setPayType(payMethod);
        payInfo.setVipType("reward");
        PayLauncher.pay(activity, payInfo, new PayLauncher.ResultCallback() {
            @Override
            public void onResult(String status, String message) {
                // Nothing is unlocked for a tip, so unlike the purchase dialogs there is no
                // applyToFeatures call or SVIP offer.
                if (status.equals("A001")) {
                    PrefsUtil.removeDefaultPref(activity, "queryUrl");
                    Toast.makeText(activity, "非常感谢您的打赏！", Toast.LENGTH_SHORT).show();
                    Analytics.trackPayment(payInfo.getPayType(), payInfo.getOrderNo(), true, payInfo.getVipType(), payInfo.getPrice(), payInfo.getPlatform());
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

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        if (viewId == R.id.price_btn) {
            // Clearing the field fires onTextChanged with empty text, which leaves rewardAmount
            // unchanged.
            priceEdit.setText("");
            if (priceRelative.getVisibility() == View.VISIBLE) {
                priceRelative.setVisibility(View.GONE);
                inputMethod.hideSoftInputFromWindow(view.getWindowToken(), 0);
            } else {
                priceRelative.setVisibility(View.VISIBLE);
                priceEdit.requestFocus();
                // SHOW_FORCED asks the input method to open the keyboard for the field that just
                // took focus.
                inputMethod.showSoftInput(priceEdit, InputMethodManager.SHOW_FORCED);
            }
        } else if (viewId == R.id.random_tv) {
            // Hides the typing row and keyboard so the shown amount is the random one; text
            // already typed into the field stays there.
            rewardAmount = presetPrices[random.nextInt(presetPrices.length)];
            priceText.setText("" + rewardAmount);
            priceRelative.setVisibility(View.GONE);
            inputMethod.hideSoftInputFromWindow(view.getWindowToken(), 0);
        } else if (viewId == R.id.union_btn) {
            // The channel strings match those used by the purchase dialogs.
            payReward("Unionpay");
        } else if (viewId == R.id.qq_btn) {
            payReward("QQpay");
        } else if (viewId == R.id.alipay_btn) {
            payReward("alipay");
        } else if (viewId == R.id.wx_btn) {
            payReward("weixin");
        }
    }
}
