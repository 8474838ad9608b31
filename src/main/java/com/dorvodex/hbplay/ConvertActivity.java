/*
 * Converts part of the stored red-money balance into gold beans at 1000 beans per yuan, with at
 * most three conversions and 50 yuan in total per calendar day. onCreate loads the balance, beans,
 * conversions left, last conversion date and today's converted total from the "redconfig"
 * preferences. onClick resets the daily count and total when the stored date differs from today,
 * then calls convert(). convert() checks the balance and the daily limit, writes the new values
 * back and closes the screen on success.
 */
package com.dorvodex.hbplay;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.common.lib.prefs.ConfigPrefs;
import com.dorvodex.R;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ConvertActivity extends AppCompatActivity implements View.OnClickListener {
	TextView redMoneyText;
	EditText convertMoneyEdit;
	TextView cancelButton;
	TextView convertButton;
	float redMoney;
	int goldBeans;
	/**
	 * Conversions left today; it only counts while lastConvertDate equals todayDate.
	 */
	int convertTimes;
	/**
	 * Yuan already converted on lastConvertDate.
	 */
	float convertMoney;
	String todayDate;
	String lastConvertDate;
	DecimalFormat amountFormat=new  DecimalFormat("#0.0#");
	/**
	 * Checks the requested amount first against the balance, then, added to today's total, against
	 * the limit of 50. Text that BigDecimal cannot parse, including an empty field, shows a prompt
	 * and changes nothing.
	 */
	private void convert(){
        BigDecimal balance = new BigDecimal(Float.toString(redMoney));  
        BigDecimal requested;
        try {
        	requested = new BigDecimal(convertMoneyEdit.getText().toString());
        } catch (NumberFormatException e) {
        	Toast.makeText(this, "请输入兑换金额！", Toast.LENGTH_SHORT).show();
        	return;
        }
        BigDecimal convertedToday= new BigDecimal(Float.toString(convertMoney));
        if(balance.compareTo(requested)>=0){
			// With 30 already converted today, a request of 25 totals 55, which is over the limit,
			// so the else branch reports the 20 that remains and puts it in the field.
			Float sum=(requested.add(convertedToday)).floatValue();
	        BigDecimal totalToday = new BigDecimal(Float.toString(sum));  
	        BigDecimal dailyLimit = new BigDecimal(50); 
	        // Daily conversion limit is 50
	        if (totalToday.compareTo(dailyLimit)<=0){
				ConfigPrefs.putFloat(this,  "redconfig", "redmoney", balance.subtract(requested).floatValue());
				// Each yuan adds 1000 beans, so 1.5 becomes 1500; intValue() drops any fraction of
				// a bean.
				ConfigPrefs.putInt(this,  "redconfig", "goldbeans", goldBeans+requested.multiply(new BigDecimal(1000)).intValue());
				convertTimes--;    
				ConfigPrefs.putInt(this,  "redconfig", "converttimes", convertTimes); 
				convertMoney=(requested.add(convertedToday)).floatValue();
				ConfigPrefs.putFloat(this,  "redconfig", "convertmoney", convertMoney);  
				// finish() does not return, so the caller's code after convert() still runs.
				finish();
				overridePendingTransition(0, 0);
	        }else{
	        	Float surplus=(dailyLimit.subtract(convertedToday)).floatValue();
	        	Toast.makeText(this, "兑换额度不足,你今天剩余额度"+amountFormat.format(surplus), Toast.LENGTH_SHORT).show();
	        	convertMoneyEdit.setText(amountFormat.format(surplus));
	        }
			
		}else{
			Toast.makeText(this, "余额不足，无法兑换！", Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == R.id.convert_cancal_tv) {
			finish();
			overridePendingTransition(0, 0);
		} else if (id == R.id.convert_yes_tv) {
			if(todayDate.equals(lastConvertDate)){
				if(convertTimes>0){
					convert();
				}else{
					Toast.makeText(this, "今日兑换次数已用完！", Toast.LENGTH_SHORT).show();
				}
			}else {
				// A new day, or no stored date, restarts the count at 3 and the total at 0. The
				// writes after convert() store these reset values when the conversion is refused,
				// and store the same values convert() already wrote when it succeeds.
				ConfigPrefs.putString(this,  "redconfig", "convertdate", todayDate); 
				convertTimes=3;
				convertMoney=0;
				convert();
				ConfigPrefs.putInt(this,  "redconfig", "converttimes", convertTimes); 
				ConfigPrefs.putFloat(this,  "redconfig", "convertmoney", convertMoney); 
			}
		}
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_convert);
		// The stored date is this formatted local date, so the daily count and total reset at
		// local midnight.
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy年MM月dd日");    
		Date curDate =  new  Date(System.currentTimeMillis());
		todayDate = formatter.format(curDate);
		redMoney=ConfigPrefs.getFloat(this,  "redconfig", "redmoney");
		goldBeans=ConfigPrefs.getInt(this,  "redconfig", "goldbeans");
		convertTimes=ConfigPrefs.getInt(this,  "redconfig", "converttimes");
		lastConvertDate=ConfigPrefs.getString(this,  "redconfig", "convertdate");
		convertMoney=ConfigPrefs.getFloat(this,  "redconfig", "convertmoney");

		redMoneyText=(TextView)findViewById(R.id.red_money_tv);
		convertMoneyEdit=(EditText)findViewById(R.id.convert_money_et);
		cancelButton=(TextView)findViewById(R.id.convert_cancal_tv);
		convertButton=(TextView)findViewById(R.id.convert_yes_tv);
		cancelButton.setOnClickListener(this);
		convertButton.setOnClickListener(this);
		redMoneyText.setText(amountFormat.format(redMoney)+"元");
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode==KeyEvent.KEYCODE_BACK){
			finish();
			overridePendingTransition(0, 0);
		
		}
		return super.onKeyDown(keyCode, event);
	}
}
