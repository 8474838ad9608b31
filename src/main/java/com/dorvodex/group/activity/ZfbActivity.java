/*
 * Lets the user request an Alipay withdrawal, prefilling the account and real name from UserInfo
 * and capping the amount at 50 as the WeChat screen does. submitWithdraw validates the count,
 * account, name and amount, then shows a non-cancelable dialog. If the entered account or name
 * differs from what UserInfo holds, it first posts the new details through OkGo and stores them
 * locally on success. sendWithdrawRequest builds the signed withdrawal query from the UserInfo
 * values, so it runs only after any such update is applied. The withdrawAmount and progressDialog
 * fields carry state from submitWithdraw into the asynchronous callbacks.
 */
package com.dorvodex.group.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.StringCallback;
import com.lzy.okgo.model.Response;
import com.dorvodex.R;
import com.dorvodex.activity.BaseActivity;
import com.dorvodex.group.model.MoneyTextLimiter;
import com.dorvodex.group.model.UserInfo;
import com.dorvodex.util.CommonUtil;
import com.dorvodex.util.HttpUtils;
import com.dorvodex.util.ParamSigner;

import org.json.JSONException;
import org.json.JSONObject;

public class ZfbActivity extends BaseActivity implements View.OnClickListener {
    EditText accountInput;
    EditText nameInput;
    EditText amountInput;
    TextView allWithdrawText;
    TextView countText;
    TextView commitButton;

    /**
     * Shown in submitWithdraw and dismissed by the error callback of the detail update or by
     * either withdrawal callback.
     */
    ProgressDialog progressDialog;

    /**
     * Fixed in onCreate from the balance at that time; e.g. 30 gives 30 and 80 gives 50.
     */
    float maxAmount;
    /**
     * Kept as a field rather than a local because sendWithdrawRequest reads it later, possibly
     * from inside the detail-update callback.
     */
    float withdrawAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zfb);

        // A single withdrawal is capped at 50
        maxAmount = (UserInfo.getInstance().getBalance() > 50 ? 50 : UserInfo.getInstance().getBalance());

        initViews();
        setupListeners();
    }

    private void initViews() {
        accountInput = (EditText) findViewById(R.id.zfb_count_ed);
        // Prefills only non-empty saved values, so the inputs keep their layout state otherwise.
        if (!CommonUtil.isEmpty(UserInfo.getInstance().getAlipayLogin())) {
            accountInput.setText(UserInfo.getInstance().getAlipayLogin());
        }
        nameInput = (EditText) findViewById(R.id.zfb_name_ed);
        if (!CommonUtil.isEmpty(UserInfo.getInstance().getAlipayName())) {
            nameInput.setText(UserInfo.getInstance().getAlipayName());
        }
        amountInput = (EditText) findViewById(R.id.hint_jine_tv);
        amountInput.setHint("本次可转" + maxAmount + "元");
        allWithdrawText = (TextView) findViewById(R.id.all_tixian_tv);
        countText = (TextView) findViewById(R.id.hint_cishu_tv);
        countText.setText(UserInfo.getInstance().getWithdrawCount() + "");
        commitButton = (TextView) findViewById(R.id.zfb_commit_btn);
    }

    private void setupListeners() {
        // Unlike the WeChat screen, there are no QR views here; only fill-all and submit are
        // wired.
        MoneyTextLimiter.addMoneyLimit(amountInput, maxAmount);
        allWithdrawText.setOnClickListener(this);
        commitButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        final int vid = v.getId();
        if (vid == R.id.all_tixian_tv) {
            amountInput.setText(maxAmount + "");
        } else if (vid == R.id.zfb_commit_btn) {
            submitWithdraw();
        }
    }

    private void submitWithdraw() {
        // Only an exact zero blocks; each accepted request lowers the count by one.
        if (UserInfo.getInstance().getWithdrawCount() == 0) {
            Toast.makeText(this, "您今日可提现次数已达上限，请明日再提现！", Toast.LENGTH_SHORT).show();
            return;
        }

        // Read once and kept final so that the update callback stores exactly the values that were
        // sent.
        final String account = accountInput.getText().toString();
        if (CommonUtil.isEmpty(account)) {
            Toast.makeText(this, "请输入您的支付宝账号！", Toast.LENGTH_SHORT).show();
            return;
        }

        final String name = nameInput.getText().toString();
        if (CommonUtil.isEmpty(name)) {
            Toast.makeText(this, "请输入您的支付宝真实姓名！", Toast.LENGTH_SHORT).show();
            return;
        }

        if (CommonUtil.isEmpty(amountInput.getText().toString())) {
            Toast.makeText(this, "请输入您的提现金额！", Toast.LENGTH_SHORT).show();
            return;
        }

        withdrawAmount = Float.parseFloat(amountInput.getText().toString());
        // Amounts under 3 are refused locally; e.g. 2.99 stops here while 3.0 passes.
        if (withdrawAmount < 3) {
            Toast.makeText(this, "您输入的提现金额少于3元！", Toast.LENGTH_SHORT).show();
            return;
        }

        progressDialog = ProgressDialog.show(this, null, "正在申请提现中...");
        progressDialog.setCancelable(false);

        // Changed Alipay details are saved on the server before the withdrawal is sent
        if (!account.equals(UserInfo.getInstance().getAlipayLogin()) || !name.equals(UserInfo.getInstance().getAlipayName())) {
            // This signature covers userid and both Alipay fields, matching the three form
            // parameters sent beside it.
            ParamSigner paramSigner = new ParamSigner();
            paramSigner.addParam("userid", UserInfo.getInstance().getUid())
                    .addParam("alipay_login", account)
                    .addParam("alipay_name", name);

            OkGo.<String>post("http://api.example/cgi/api.ashx/user_alipay")
                    .params("userid", UserInfo.getInstance().getUid())
                    .params("alipay_login", account)
                    .params("alipay_name", name)
                    .params("sign", paramSigner.sign())
                    .execute(new StringCallback() {
                        @Override
                        public void onSuccess(Response<String> response) {
                            // The local values change only after the server accepts them, and
                            // sendWithdrawRequest reads them back from UserInfo, so the withdrawal
                            // carries the new details.
                            UserInfo.getInstance().setAlipayLogin(account);
                            UserInfo.getInstance().setAlipayName(name);
                            sendWithdrawRequest();
                        }

                        @Override
                        public void onError(Response<String> response) {
                            // When the detail update fails, the withdrawal itself is never sent.
                            progressDialog.dismiss();
                            Toast.makeText(ZfbActivity.this, "网络异常，提交失败！", Toast.LENGTH_SHORT).show();
                        }
                    });
        } else {
            // Unchanged details skip the update and go straight to the withdrawal.
            sendWithdrawRequest();
        }
    }

    private void sendWithdrawRequest() {
        // The Alipay fields come from UserInfo rather than from the inputs, and the QR field is
        // sent empty.
        ParamSigner paramSigner = new ParamSigner();
        paramSigner
                .addParam("userid", UserInfo.getInstance().getUid())
                .addParam("face", UserInfo.getInstance().getAvatar())
                .addParam("nickname", UserInfo.getInstance().getNickname())
                .addParam("money", withdrawAmount + "")
                .addParam("orderno", CommonUtil.createOrderNo(this))
                .addParam("TiXianType", "alipay")
                .addParam("alipay_login", UserInfo.getInstance().getAlipayLogin())
                .addParam("alipay_name", UserInfo.getInstance().getAlipayName())
                .addParam("wx_qrcode", "");
        // sign() is evaluated before buildUrl, and its result is appended to the query under the
        // key "sign".
        final String url = "http://api.example/cgi/api.ashx/insert_userTiXian?" + paramSigner.buildUrl("sign", paramSigner.sign());
        HttpUtils.fetchTextAsync(url, new HttpUtils.ResultCallback<String>() {
            @Override
            public void onError(Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        Toast.makeText(ZfbActivity.this, "网络异常，提交失败！", Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onSuccess(String result) {
                // The server answers code 1 when it takes the withdrawal; anything else is a refusal.
                boolean accepted = false;
                try {
                    // A reply that is not JSON or lacks an integer code throws JSONException and
                    // leaves accepted false, so it is reported as a refusal.
                    accepted = new JSONObject(result).getInt("code") == 1;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A final copy is needed because accepted is reassigned, and the anonymous
                // Runnable can capture only effectively final locals.
                final boolean finalAccepted = accepted;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                        if (!finalAccepted) {
                            Toast.makeText(ZfbActivity.this, "提现申请失败！", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        Toast.makeText(ZfbActivity.this, "您的提现申请已提交，请耐心等待到账！", Toast.LENGTH_LONG).show();
                        // Runs only after acceptance: e.g. 10.5 withdrawn from 40.0 leaves 29.5,
                        // and the count drops by one before the label is refreshed.
                        UserInfo.getInstance().addBalance(-withdrawAmount);
                        UserInfo.getInstance().setWithdrawCount(UserInfo.getInstance().getWithdrawCount() - 1);
                        countText.setText(UserInfo.getInstance().getWithdrawCount() + "");
                    }
                });
            }
        });
    }
}
