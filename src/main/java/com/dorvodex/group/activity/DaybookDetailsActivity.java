/*
 * Shows one record passed under the daybookItem extra: a title chosen from the record's name and
 * type, the amount in yuan, the date and the order number, plus withdrawal method, fee and status
 * rows that are made visible only for withdrawals (type tx).
 */
package com.dorvodex.group.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvodex.R;
import com.dorvodex.activity.BaseActivity;
import com.dorvodex.group.model.DaybookItem;

public class DaybookDetailsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_daybook_details);

        findViewById(R.id.back_iv).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The extra must be present, with non-null name and type, and for type tx a non-null
        // withdraw type and status, since all are read without checks.
        DaybookItem item = (DaybookItem) getIntent().getParcelableExtra("daybookItem");

        TextView titleTv = (TextView) findViewById(R.id.title_tv);
        // Checked in this order, so a tx record is always titled as a withdrawal; when nothing
        // matches, the layout's own title stays.
        if (item.getName().contains("提现") || item.getType().equals("tx")) {
            titleTv.setText("提现记录");
        } else if (item.getName().contains("充值")) {
            titleTv.setText("充值记录");
        } else if (item.getName().contains("新用户登录奖励")) {
            titleTv.setText("奖励记录");
        }

        TextView moneyTv = (TextView) findViewById(R.id.money_tv);
        moneyTv.setText(item.getMoney() + "元");

        if (item.getType().equals("tx")) {
            TextView withdrawTv = (TextView) findViewById(R.id.withdraw_tv);
            // Any withdraw type other than alipay is labelled as a WeChat payment code.
            withdrawTv.setText(item.getWithdrawType().equals("alipay") ? "支付宝账号" : "微信收款码");
            findViewById(R.id.withdraw_lin).setVisibility(View.VISIBLE);
            findViewById(R.id.fee_lin).setVisibility(View.VISIBLE);
            findViewById(R.id.state_lin).setVisibility(View.VISIBLE);
            TextView stateTv = (TextView) findViewById(R.id.state_tv);
            // Any status other than success is shown as awaiting review.
            stateTv.setText(item.getStatus().equals("success") ? "提现成功" : "等待审核");
        }

        TextView timeTv = (TextView) findViewById(R.id.time_tv);
        timeTv.setText(item.getDate());

        TextView orderTv = (TextView) findViewById(R.id.order_tv);
        orderTv.setText(item.getOrderNo());
    }
}
