/*
 * Shows the stored red-money balance and submits a cash withdrawal to an Alipay account. onCreate
 * reads the balance from the "redconfig" preferences, and a text watcher pads the amount field
 * with a trailing zero. onClick checks the amount and the phone number, and calls submitWithdraw
 * only when both pass. submitWithdraw sends a signed request; on a reply code of 1 it subtracts
 * the amount, writes the balance back to the same preference and refreshes the label. Both network
 * callbacks switch to the UI thread before touching the dialog and views.
 */
package com.dorvodex.hbplay;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.common.lib.prefs.ConfigPrefs;
import com.dorvodex.R;
import com.dorvodex.group.model.UserInfo;
import com.dorvodex.util.CommonUtil;
import com.dorvodex.util.HttpUtils;
import com.dorvodex.util.ParamSigner;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CashActivity extends AppCompatActivity implements
	    View.OnClickListener {

	ImageView backIcon;
	TextView moneyText;
	TextView amountTipText;
	TextView phoneTipText;
	TextView submitButton;
	EditText amountEdit;
	EditText phoneEdit;
	/**
	 * Balance in yuan, loaded in onCreate and lowered only after a successful withdrawal.
	 */
	float balance;
	private ProgressDialog progressDialog;
	/**
	 * Prints at least one and at most two decimals: 70 becomes "70.0" and 70.256 becomes "70.26".
	 */
	DecimalFormat amountFormat=new  DecimalFormat("#0.0#");	
	/**
	 * Requires exactly 11 characters: a leading 1, a second character from the listed set, then
	 * nine digits, so "13812345678" matches.
	 */
	public static boolean isValidPhone(String phone){//手机号校验
	   String str="^[1][3,4,5,7,8][0-9]{9}$";
	   Pattern p=Pattern.compile(str);
	   Matcher m=p.matcher(phone);
	   return m.matches();
	}
	/**
	 * Shows a progress dialog that cannot be cancelled, so it closes only in one of the callbacks.
	 * The amount text is captured as final because the success callback subtracts it later.
	 */
	private void submitWithdraw() {
		progressDialog = ProgressDialog.show(this,
				null, "正在申请提现中..."); 
		progressDialog.setCancelable(false);
		final String amount=amountEdit.getText().toString();
		ParamSigner signer=new ParamSigner();
		signer.addParam("userid", UserInfo.getInstance().getUid())
			.addParam("face", UserInfo.getInstance().getAvatar())
			.addParam("nickname", amount)
			.addParam("money",0)
			.addParam("orderno", CommonUtil.createOrderNo(this))
			.addParam("TiXianType", "alipay")
			.addParam("alipay_login",phoneEdit.getText().toString())
			.addParam("alipay_name", CommonUtil.getAlipayName(this))
			.addParam("wx_qrcode", "");
		// The value from sign() is added under the "sign" key to the query string built from the
		// parameters above.
		String url="https://service.example/cgi/api.ashx/insert_userTiXian?"+signer.buildUrl("sign", signer.sign());
		HttpUtils.fetchTextAsync(url, new HttpUtils.ResultCallback<String>() {
			public void onError(Exception exception) {
				runOnUiThread(new Runnable() {
					public void run() {
						progressDialog.dismiss();
						Toast.makeText(getApplicationContext(),
								"网络异常，提交失败！",Toast.LENGTH_SHORT).show();
					}
				});
			}

			public void onSuccess(final String resultStr) {
				runOnUiThread(new Runnable() {
					public void run() {
						progressDialog.dismiss();
						int code;
						try {
							// A reply that is not JSON, or that lacks an integer "code", falls to
							// 0 and is reported as a failure like any code other than 1.
							code=new JSONObject(resultStr).getInt("code");
						} catch (JSONException e) {
							code=0;
						}
						if(code!=1){
							Toast.makeText(getApplicationContext(),"提交失败！",Toast.LENGTH_SHORT).show();
							return;
						}
								Toast.makeText(getApplicationContext(),"您的提现申请已提交，请耐心等待到账！",Toast.LENGTH_LONG).show();
						// Float.toString keeps the shown decimal digits, so 120.5 minus "50" gives
						// exactly 70.5 before it is turned back into a float and stored.
						balance=new BigDecimal(Float.toString(balance)).subtract(new BigDecimal(amount)).floatValue();
						ConfigPrefs.putFloat(CashActivity.this, "redconfig", "redmoney", balance);
						moneyText.setText(amountFormat.format(balance)+"元");
					}
				});
			}
		});
	    
	}

	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.back_iv) {	//返回		
			finish();
		} else if (id == R.id.daybook_tv) {//流水翻页
	        Intent intent = new Intent(this, HbplayDaybookActivity.class);
	        startActivity(intent);
		} else if (id == R.id.cash_ok_tv) {//申请提现
			String phone=phoneEdit.getText().toString();
			boolean valid=true;
	        BigDecimal balanceValue = new BigDecimal(Float.toString(balance));  
	        // An empty field counts as 0, which then fails the minimum check.
	        BigDecimal amountValue = new BigDecimal(amountEdit.length()==0?"0":amountEdit.getText().toString());
	        
			// The amount checks run in order and stop at the first failure: no more than the
			// balance, at least 50, then a multiple of 10. intValue() drops the fraction, so 60.5
			// is judged as 60 and passes both of the later checks.
			if(balanceValue.compareTo(amountValue)<0){
				valid=false;
				amountTipText.setVisibility(View.VISIBLE);
			}else if(amountValue.intValue()<50){
				valid=false;
				amountTipText.setVisibility(View.INVISIBLE);
				Toast.makeText(this, "兑现金额最低50元", Toast.LENGTH_SHORT).show();
			} else if(amountValue.intValue()%10!=0){
				valid=false;
				amountTipText.setVisibility(View.INVISIBLE);
				Toast.makeText(this, "兑现必须为10的倍数", Toast.LENGTH_SHORT).show();
			}else{
				amountTipText.setVisibility(View.INVISIBLE);
			}
			// The phone check runs whatever the amount result was, so both tip labels can show at
			// once.
			if(phoneEdit.length()!=11){
				valid=false;
				phoneTipText.setVisibility(View.VISIBLE);
			}else if (!isValidPhone(phone)){
					valid=false;
					phoneTipText.setVisibility(View.VISIBLE);
			}else{
				phoneTipText.setVisibility(View.INVISIBLE);
			}
			if(valid){
				submitWithdraw();//提交提现
			}
		}
	}
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cash);
		// Read before the views are bound so the balance label can be filled below.
		balance=ConfigPrefs.getFloat(this,  "redconfig", "redmoney");

		backIcon=(ImageView)findViewById(R.id.back_iv);
		moneyText=(TextView)findViewById(R.id.money_tv);
		amountTipText=(TextView)findViewById(R.id.sign_ts1_tv);
		phoneTipText=(TextView)findViewById(R.id.sign_ts2_tv);
		submitButton=(TextView)findViewById(R.id.cash_ok_tv);
		amountEdit=(EditText)findViewById(R.id.cash_money_ed);
		phoneEdit=(EditText)findViewById(R.id.recharge_phone_ed);
		
		findViewById(R.id.daybook_tv).setOnClickListener(this);
		backIcon.setOnClickListener(this);
		submitButton.setOnClickListener(this);
		
		moneyText.setText(amountFormat.format(balance)+"元");
		
		amountEdit.addTextChangedListener(new TextWatcher() {
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			// setText calls this watcher again, but the new text ends in 0, so the second call
			// changes nothing. setSelection puts the cursor before the added zero: typing 5 gives
			// "50" with the cursor after the 5, and typing 2 next gives "520".
			public void afterTextChanged(Editable s) {
				String value;
				value=amountEdit.getText().toString();
				// Keep the amount a multiple of ten by appending a trailing zero; a full field (6 digits) has
				// no room for it, so its amount is left to the multiple-of-ten check on submit
				if(value.length()!=0&&value.length()<6&&!value.substring(value.length()-1,value.length()).equals("0")){	
					amountEdit.setText(value
							+ "0");
					amountEdit.setSelection(value.length());
				}
			}
		});
	}

	
}
