package com.dorvodex.group.dialog;

import android.app.Activity;
import android.view.View;

import com.dorvodex.AppResources.IdRes;
import com.dorvodex.AppResources.LayoutRes;
import com.dorvodex.dialog.BaseDialog;
import com.dorvodex.util.CommonUtil;

public class RuleDialog extends BaseDialog {
    public RuleDialog(final Activity activity) {
        super(activity, LayoutRes.dialog_group_rule);
        setSize(CommonUtil.dp(activity, 320), CommonUtil.dp(activity, 400));
        findViewById(IdRes.ok_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
    }

}
