package com.dorvodex.dialog;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.tracker.Analytics;
import com.dorvodex.R;
import com.dorvodex.model.HongbaoSettings;
import com.dorvodex.model.VipInfo;
import com.dorvodex.util.CommonUtil;

/**
 * One row of the VIP settings list, built from a VipInfo. A click either toggles the feature or
 * opens a PayDialog, depending on the key and on what the user has enabled.
 */
public class VipItem implements View.OnClickListener {
    private Activity activity;
    private VipInfo item;
    private View view;
    private TextView nameView;
    /**
     * True when the current price is above zero. It is set once in bind and refresh never updates
     * it.
     */
    public boolean hasPrice;
    private Spinner spinner;

    public VipItem(Activity activity, VipInfo item) {
        this.activity = activity;
        this.item = item;
        bind();
    }

    private void bind() {
        // Inflated without a parent, so the row's layout params are set explicitly further down.
        view = LayoutInflater.from(activity).inflate(R.layout.item_vip, null);
        // The "ad" row is built but always hidden. Its nameView, click listener and spinner are
        // never set, so later code must not rely on them for this key.
        if (item.getKey().equals("ad")) {
            view.setVisibility(View.GONE);
        } else {
            // With auto-receive off, these three rows are hidden but still fully bound below, so
            // their spinners and selected state stay consistent with the settings.
            if (!HongbaoSettings.getInstance(activity).isGameRowsShown()) {
                switch (item.getKey()) {
                    case "thunder":
                    case "cow":
                    case "tail":
                        view.setVisibility(View.GONE);
                        break;
                }
            }
            // Each row gets 10 dp of padding on every side and a 1 dp top margin, which separates
            // stacked rows.
            int padding = CommonUtil.dpToPx(activity, 10);
            view.setPadding(padding, padding, padding, padding);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = CommonUtil.dpToPx(activity, 1);
            view.setLayoutParams(params);
            nameView = (TextView) view.findViewById(R.id.name_tv);
            nameView.setText(item.getName());
            // The selected state mirrors isOpen(); onClick flips it for the toggleable keys.
            view.setSelected(item.isOpen());
            view.setOnClickListener(this);
            hasPrice = item.getCurrPrice() > 0;
            // Only "thunder", "tail" and "cow" get a spinner. Each one restores its saved index
            // from HongbaoSettings and writes every new position back.
            if (item.getKey().equals("thunder")) {
                spinner = (Spinner) view.findViewById(R.id.select_thunder_sp);
                spinner.setSelection(HongbaoSettings.getInstance(activity).getThunderIndex());
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        // v can be null when no item view exists. The guard also keeps the saved
                        // index from being overwritten in that case. The cast assumes the
                        // spinner's item views are TextViews.
                        if (v != null) {
                            HongbaoSettings.getInstance(activity).setThunderIndex(position);
                            TextView textView = (TextView) v;
                            // The shown item is restyled on every selection (grey, 13 sp,
                            // right-aligned), so the style always applies to the current view.
                            textView.setTextColor(0xffacacac);
                            textView.setTextSize(13.0f);
                            textView.setGravity(Gravity.RIGHT);
                            textView.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                spinner.setVisibility(View.VISIBLE);
            } else if (item.getKey().equals("tail")) {
                spinner = (Spinner) view.findViewById(R.id.select_num_sp);
                spinner.setSelection(HongbaoSettings.getInstance(activity).getTailIndex());
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        if (v != null) {
                            HongbaoSettings.getInstance(activity).setTailIndex(position);
                            TextView textView = (TextView) v;
                            textView.setTextColor(0xffacacac);
                            textView.setTextSize(13.0f);
                            textView.setGravity(Gravity.RIGHT);
                            textView.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                spinner.setVisibility(View.VISIBLE);
            } else if (item.getKey().equals("cow")) {
                spinner = (Spinner) view.findViewById(R.id.select_cow_sp);
                spinner.setSelection(HongbaoSettings.getInstance(activity).getCowIndex());
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                        if (v != null) {
                            HongbaoSettings.getInstance(activity).setCowIndex(position);
                            TextView textView = (TextView) v;
                            textView.setTextColor(0xffacacac);
                            textView.setTextSize(13.0f);
                            textView.setGravity(Gravity.RIGHT);
                            textView.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });
                spinner.setVisibility(View.VISIBLE);
            }
            // "svip" and "mystery" get a bold green title. The hint shows only while the item is
            // not enabled and an extra command is configured.
            if (item.getKey().equals("svip")) {
                nameView.setTextColor(0xff34843a);
                nameView.setTextSize(16);
                nameView.setTypeface(Typeface.DEFAULT_BOLD);
                if (!item.isEnabled()
                        && !CommonUtil.isEmpty(HongbaoSettings.getInstance(activity).getExtraCommand())) {
                    TextView hintView = (TextView) view.findViewById(R.id.hint_tv);
                    hintView.setText("(赠送50元话费)");
                    hintView.setVisibility(View.VISIBLE);
                }
            } else if (item.getKey().equals("mystery")) {
                nameView.setTextColor(0xff34843a);
                nameView.setTextSize(16);
                nameView.setTypeface(Typeface.DEFAULT_BOLD);
                if (!item.isEnabled()
                        && !CommonUtil.isEmpty(HongbaoSettings.getInstance(activity).getExtraCommand())) {
                    TextView hintView = (TextView) view.findViewById(R.id.hint_tv);
                    hintView.setText("(赠送150元话费)");
                    hintView.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public View getView() {
        return view;
    }

    /**
     * Re-applies state after entitlement changes. "year" is hidden once SVIP is active, and "half"
     * once SVIP or year is active. These rows are never shown again from here.
     */
    public void refresh() {
        switch (item.getKey()) {
            case "mystery":
                // The name is re-read only after enabling, so "mystery" can get a different label
                // once it is unlocked.
                if (item.isEnabled()) {
                    nameView.setText(item.getName());
                }
                break;
            case "year":
                if (HongbaoSettings.getInstance(activity).isSvipActive()) {
                    view.setVisibility(View.GONE);
                }
                break;
            case "half":
                if (HongbaoSettings.getInstance(activity).isSvipActive()
                        || HongbaoSettings.getInstance(activity).isYearActive()) {
                    view.setVisibility(View.GONE);
                }
                break;
        }
        view.setSelected(item.isOpen());
    }

    @Override
    public void onClick(View v) {
        // These four keys are purchases, not toggles. If not enabled, they open PayDialog; if
        // already enabled, they only show a toast.
        switch (item.getKey()) {
            case "svip":
            case "mystery":
            case "year":
            case "half":
                if (!item.isEnabled()) {
                    if (item.getKey().equals("svip")) {
                        Analytics.logEvent("点击", "设置-SVIP");
                    } else if (item.getKey().equals("mystery")) {
                        Analytics.logEvent("点击", "设置-神秘功能");
                    }
                    new PayDialog(activity, item).show();
                } else {
                    Toast.makeText(activity, "您已经开通了此项VIP功能！", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                // Other keys toggle when the user holds any VIP or this item is enabled. The view
                // is flipped first and then persisted through setFeatureOpen.
                if (HongbaoSettings.getInstance(activity).hasAnyVip() || item.isEnabled()) {
                    boolean isSelected = !view.isSelected();
                    view.setSelected(isSelected);
                    HongbaoSettings.getInstance(activity).setFeatureOpen(item, isSelected);
                } else {
                    // When the user lacks access, a click event is logged per key before the
                    // paywall opens. Unlisted keys open PayDialog without logging.
                    switch (item.getKey()) {
                        case "best":
                            Analytics.logEvent("点击", "设置-手气最佳");
                            break;
                        case "big":
                            Analytics.logEvent("点击", "设置-抢大包");
                            break;
                        case "min":
                            Analytics.logEvent("点击", "设置-躲避小包");
                            break;
                        case "speedup":
                            Analytics.logEvent("点击", "设置-加速抢");
                            break;
                        case "disturb":
                            Analytics.logEvent("点击", "设置-智能干扰");
                            break;
                        case "unlock":
                            Analytics.logEvent("点击", "设置-熄屏抢");
                            break;
                        case "ad":
                            Analytics.logEvent("点击", "设置-关闭广告");
                            break;
                        case "thank":
                            // "thank" logs two events, a numeric one and a named one.
                            Analytics.logEvent(1040);
                            Analytics.logEvent("点击", "设置-自动答谢");
                            break;
                    }
                    new PayDialog(activity, item).show();
                }
                break;
        }
    }
}
