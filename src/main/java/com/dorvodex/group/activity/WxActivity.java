/*
 * Lets the user request a WeChat withdrawal against the balance held in the UserInfo singleton.
 * onCreate caps the amount for one request, binds the views and then attaches listeners. onClick
 * either opens UpdateQrActivity from the QR-code views, fills the amount field with the cap, or
 * runs submitWithdraw. submitWithdraw checks the remaining count, the stored QR code and the
 * amount, then sends a signed query through HttpUtils.fetchTextAsync. On a code 1 reply it lowers
 * the shared balance and count on the UI thread.
 */
package com.dorvodex.group.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvodex.R;
import com.dorvodex.activity.BaseActivity;
import com.dorvodex.group.model.MoneyTextLimiter;
import com.dorvodex.group.model.UserInfo;
import com.dorvodex.util.CommonUtil;
import com.dorvodex.util.HttpUtils;
import com.dorvodex.util.ParamSigner;

import org.json.JSONException;
import org.json.JSONObject;

public class WxActivity extends BaseActivity implements View.OnClickListener {
    ImageView qrImage;
    ImageView arrowImage;
    TextView allWithdrawText;
    EditText amountInput;
    TextView countText;
    TextView commitButton;

    /**
     * Upper bound for one request, set once in onCreate; e.g. a balance of 120 gives 50 and a
     * balance of 12.5 gives 12.5. It feeds the hint, the input limiter and the fill-all action.
     */
    float maxAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx);

        // A single withdrawal is capped at 50
        maxAmount = (UserInfo.getInstance().getBalance() > 50 ? 50 : UserInfo.getInstance().getBalance());

        // initViews must run first because setupListeners dereferences the fields it assigns.
        initViews();
        setupListeners();
    }

    private void initViews() {
        qrImage = (ImageView) findViewById(R.id.qr_iv);
        arrowImage = (ImageView) findViewById(R.id.right_black_iv);
        findViewById(R.id.wxqr_rel).setOnClickListener(this);
        amountInput = (EditText) findViewById(R.id.hint_jine_tv);
        // Concatenating a float prints a decimal point, so a cap of 50 shows as 50.0 in the hint.
        amountInput.setHint("本次可转" + maxAmount + "元");
        allWithdrawText = (TextView) findViewById(R.id.all_tixian_tv);
        countText = (TextView) findViewById(R.id.hint_cishu_tv);
        countText.setText(UserInfo.getInstance().getWithdrawCount() + "");
        commitButton = (TextView) findViewById(R.id.wx_commit_btn);
    }

    private void setupListeners() {
        MoneyTextLimiter.addMoneyLimit(amountInput, maxAmount);
        qrImage.setOnClickListener(this);
        arrowImage.setOnClickListener(this);
        allWithdrawText.setOnClickListener(this);
        commitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        final int vid = v.getId();
        // The QR image, the arrow and the row registered in initViews all open the same update
        // screen.
        if (vid == R.id.qr_iv || vid == R.id.right_black_iv || vid == R.id.wxqr_rel) {
            startActivity(new Intent(this, UpdateQrActivity.class));
        } else if (vid == R.id.all_tixian_tv) {
            // Writes the cap as text, e.g. "50.0", which submitWithdraw later parses back with
            // Float.parseFloat.
            amountInput.setText(maxAmount + "");
        } else if (vid == R.id.wx_commit_btn) {
            submitWithdraw();
        }
    }

    private void submitWithdraw() {
        // Only an exact zero blocks here; each accepted request lowers the count by one.
        if (UserInfo.getInstance().getWithdrawCount() == 0) {
            Toast.makeText(this, "您今日可提现次数已达上限，请明日再提现！", Toast.LENGTH_SHORT).show();
            return;
        }

        if (CommonUtil.isEmpty(UserInfo.getInstance().getWxQrcode())) {
            Toast.makeText(this, "请更新您的微信收款码！", Toast.LENGTH_SHORT).show();
            return;
        }

        if (CommonUtil.isEmpty(amountInput.getText().toString())) {
            Toast.makeText(this, "请输入您的提现金额！", Toast.LENGTH_SHORT).show();
            return;
        }

        final float amount = Float.parseFloat(amountInput.getText().toString());
        // Amounts under 3 are refused locally; e.g. 2.5 stops here while 3 passes.
        if (amount < 3) {
            Toast.makeText(this, "您输入的提现金额少于3元！", Toast.LENGTH_SHORT).show();
            return;
        }

        // The dialog stays up until one of the callbacks dismisses it, and outside touches cannot
        // close it.
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, "正在申请提现中...");
        progressDialog.setCanceledOnTouchOutside(false);

        ParamSigner paramSigner = new ParamSigner();
        paramSigner
                .addParam("userid", UserInfo.getInstance().getUid())
                .addParam("face", UserInfo.getInstance().getAvatar())
                .addParam("nickname", UserInfo.getInstance().getNickname())
                .addParam("money", amount + "")
                .addParam("orderno", CommonUtil.createOrderNo(this))
                .addParam("TiXianType", "weixin")
                .addParam("alipay_login", "")
                .addParam("alipay_name", "")
                .addParam("wx_qrcode", UserInfo.getInstance().getWxQrcode());
        // sign() is evaluated as an argument before buildUrl runs, and its result is appended to
        // the query under the key "sign".
        final String url = "http://api.example/cgi/api.ashx/insert_userTiXian?" + paramSigner.buildUrl("sign", paramSigner.sign());
        // Both callbacks post their dialog and toast work through runOnUiThread rather than
        // touching views directly.
        HttpUtils.fetchTextAsync(url, new HttpUtils.ResultCallback<String>() {
            @Override
            public void onError(Exception exception) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Toast.makeText(WxActivity.this, "网络异常，提交失败！", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onSuccess(String result) {
                // The server answers code 1 when it takes the withdrawal; anything else is a refusal.
                boolean accepted = false;
                try {
                    // A reply that is not JSON or lacks an integer code throws JSONException and
                    // leaves accepted false, so it is shown as a refusal.
                    accepted = new JSONObject(result).getInt("code") == 1;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A final copy is needed because accepted is reassigned, and the anonymous
                // Runnable can only capture effectively final locals.
                final boolean finalAccepted = accepted;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        if (!finalAccepted) {
                            Toast.makeText(WxActivity.this, "提现申请失败！", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(WxActivity.this, "您的提现申请已提交，请耐心等待到账！", Toast.LENGTH_SHORT).show();
                        // Local bookkeeping runs only after acceptance: e.g. withdrawing 20.0 from
                        // a balance of 45.0 leaves 25.0, and the count drops by one.
                        UserInfo.getInstance().addBalance(-amount);
                        UserInfo.getInstance().setWithdrawCount(UserInfo.getInstance().getWithdrawCount() - 1);
                        // Refreshes the count label so it matches the value the next submit will
                        // check.
                        countText.setText(UserInfo.getInstance().getWithdrawCount() + "");
                    }
                });
            }
        });
    }
}
