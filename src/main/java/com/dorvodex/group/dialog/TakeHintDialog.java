/*
 * Notice shown before a red packet opens: a toggle row starts selected, and the OK button stores
 * isTakeHint as true in the default preferences if the row is still selected, then opens
 * TakeDialog for the same packet and closes itself.
 */
package com.dorvodex.group.dialog;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.dorvodex.R;
import com.dorvodex.dialog.BaseDialog;
import com.dorvodex.group.model.MsgItem;
import com.dorvodex.util.CommonUtil;
import com.dorvodex.util.PrefsUtil;

/**
 * 点击后抢红包
 */
public class TakeHintDialog extends BaseDialog {

    public TakeHintDialog(final Activity activity, final MsgItem redPacket) {
        super(activity, R.layout.dialog_group_take_hint);
        setHeight(CommonUtil.dpToPx(activity, 340));

        final LinearLayout selectLin = (LinearLayout) findViewById(R.id.select_lin);
        selectLin.setSelected(true);
        selectLin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap flips the row's selected state, and OK reads that state at click time.
                selectLin.setSelected(!selectLin.isSelected());
            }
        });
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectLin.isSelected()) {
                    PrefsUtil.putDefaultPref(activity, "isTakeHint", true, 2);
                }
                new TakeDialog(activity, redPacket).show();
                close();
            }
        });
    }
}
