/*
 * Fixed 320 by 390 dp dialog that shows the current balance and, from its pay button, opens
 * PayDialog and closes itself.
 */
package com.dorvodex.group.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dorvodex.R;
import com.dorvodex.dialog.BaseDialog;
import com.dorvodex.group.model.UserInfo;
import com.dorvodex.util.CommonUtil;

/**
 * 支付对话框
 *
 */

public class PayHintDialog extends BaseDialog {
    public PayHintDialog(final Activity activity) {
        super(activity, R.layout.dialog_group_pay_hint);
        setSize(CommonUtil.dpToPx(activity, 320), CommonUtil.dpToPx(activity, 390));
        // Content fills the dialog with a 10 dp left margin; these params replace any the content
        // view had.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        params.leftMargin = CommonUtil.dpToPx(activity, 10);
        getContentView().setLayoutParams(params);

        TextView moneyTv = (TextView) findViewById(R.id.money_tv);
        moneyTv.setText("当前账户余额\n"+UserInfo.getInstance().getBalance());
        findViewById(R.id.pay_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The new PayDialog reads the balance again by itself, so nothing is handed over
                // from this dialog.
                new PayDialog(activity).show();
                close();
            }
        });
    }
}
