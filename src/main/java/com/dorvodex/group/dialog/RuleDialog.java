/*
 * Shows the group rules layout in a 320 by 400 dp dialog whose OK button closes it.
 */
package com.dorvodex.group.dialog;

import android.app.Activity;
import android.view.View;

import com.dorvodex.R;
import com.dorvodex.dialog.BaseDialog;
import com.dorvodex.util.CommonUtil;

public class RuleDialog extends BaseDialog {
    public RuleDialog(final Activity activity) {
        super(activity, R.layout.dialog_group_rule);
        // Sizes are given in dp and converted to pixels for the current screen density.
        setSize(CommonUtil.dpToPx(activity, 320), CommonUtil.dpToPx(activity, 400));
        findViewById(R.id.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

}
