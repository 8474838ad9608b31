/*
 * Ad-slot helpers with no ad service behind them. attach does nothing. GroupToggler fills a given
 * container with a grey placeholder labelled 广告 and later shows or hides that container.
 */
package com.dorvodex.model;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * 广告位辅助：广告服务不在本工程中，横幅位置只放一个占位块
 */
public class ViewHelper {

    /**
     * 广告服务接入页面的入口；广告服务不在本工程中，这里没有要启动的东西
     */
    public static void attach(Activity activity) {
    }

    /**
     * 横幅广告区域的开关
     */
    public static class GroupToggler {
        private ViewGroup group;

        /**
         * Each construction adds another placeholder, so two togglers built on one container show
         * two placeholders.
         */
        public GroupToggler(ViewGroup group) {
            this.group = group;
            TextView placeholder = new TextView(group.getContext());
            placeholder.setText("广告");
            placeholder.setGravity(Gravity.CENTER);
            placeholder.setTextColor(Color.parseColor("#888888"));
            placeholder.setBackgroundColor(Color.parseColor("#E8E8E8"));
            // Converts 8dp to pixels: at a density of 2.0 this gives 16px on each side, and the
            // cast drops any fraction.
            int padding = (int) (8 * group.getResources().getDisplayMetrics().density);
            placeholder.setPadding(padding, padding, padding, padding);
            group.addView(placeholder, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }

        public void setEnabled(boolean enabled) {
            // GONE hides the whole container so it takes no space; the placeholder stays inside
            // it.
            group.setVisibility(enabled ? View.VISIBLE : View.GONE);
        }
    }
}
