package com.dorvodex.group.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Adapters set position before calling bind, and onClick handlers read it.
 */
public abstract class BaseViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    public BaseViewHolder(View view) {
        super(view);
    }

    public <T extends View> T findView(int viewRes) {
        return itemView.findViewById(viewRes);
    }

    public abstract void bind(int position);

    public int position;

}
