/*
 * Makes a group of registered views act as a single choice. Each added view gets this object as
 * its click listener. A click, or selectFirstVisible, marks the matching visible view selected,
 * clears the other visible ones, and reports the index to an optional listener. selectedIndex
 * stays -1 until the first selection.
 */
package com.dorvodex.group.model;

import android.app.Dialog;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ViewSelector implements View.OnClickListener {

    private List<View> views;
    private OnSelectListener listener;
    private int selectedIndex;

    public ViewSelector() {
        views = new ArrayList<>();
        selectedIndex = -1;
    }

    public interface OnSelectListener {
        void onItemSelected(View v, int index);
    }

    /**
     * Views are matched by id, so any visible views sharing the clicked id all become selected.
     * Hidden views keep their state. The index is a position in the full list, hidden views
     * included: with A, B hidden and C, clicking C gives 2. If no visible view matches, the index
     * falls back to 0.
     */
    private void select(View v) {
        int id = v.getId();
        int index = 0;
        for (int i  =0; i < views.size(); i ++) {
            View tv = views.get(i);
            if (tv.getVisibility() == View.VISIBLE) {
                //可显示的view才处理
                if (id == tv.getId()) {
                    //选中的view
                    if (!tv.isSelected()) {
                        tv.setSelected(true);
                    }
                    index = i;
                } else {
                    if (tv.isSelected()) {
                        tv.setSelected(false);
                    }
                }
            }
        }

        // The listener runs before selectedIndex is updated, so calling getSelectedIndex inside
        // the callback still returns the previous value.
        if (listener != null) {
            listener.onItemSelected(v, index);
        }
        selectedIndex = index;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public View getView(int index) {
        return views.get(index);
    }

    public void addViewById(Dialog dialog, int id) {
        // The id must exist in the dialog's layout, because addView immediately sets a click
        // listener on the result.
        View v = dialog.findViewById(id);
        addView(v);
    }

    public void addView(View v) {
        v.setOnClickListener(this);
        views.add(v);
    }

    public void setListener(OnSelectListener listener) {
        this.listener = listener;
    }

    //选择第一个visible的view，使其为选择状态
    public void selectFirstVisible() {
        // If no view is visible, nothing is selected and selectedIndex keeps its previous value.
        for (View v : views) {
            if (v.getVisibility() == View.VISIBLE) {
                select(v);
                break;
            }
        }
    }

    @Override
    public void onClick(View view) {
        select(view);
    }
}
