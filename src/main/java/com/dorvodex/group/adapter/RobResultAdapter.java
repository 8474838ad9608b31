package com.dorvodex.group.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorvodex.R;
import com.dorvodex.group.model.CircleTransform;
import com.dorvodex.group.model.RobItem;

import java.util.List;

/**
 * A flat list of RobItem results with a single row layout.
 */
public class RobResultAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<RobItem> results;

    public RobResultAdapter(Context context, List<RobItem> results) {
        this.context = context;
        this.results = results;
    }

    @Override
    public int getItemCount() {
        return results.size();
    }

    public BaseViewHolder createItemHolder(ViewGroup parent, int viewType) {
        return new RobResultViewHolder(LayoutInflater.from(context).inflate(R.layout.item_group_result, parent, false));
    }

    public void bindItem(BaseViewHolder viewHolder, int position) {
        viewHolder.position = position;
        viewHolder.bind(position);
    }

    class RobResultViewHolder extends BaseViewHolder {
        ImageView iconView;
        TextView nameView;
        TextView timeView;
        TextView moneyView;
        TextView bestView;
        RobItem item;

        public RobResultViewHolder(View view) {
            super(view);
            iconView = findView(R.id.icon_iv);
            nameView = findView(R.id.name_tv);
            timeView = findView(R.id.time_tv);
            moneyView = findView(R.id.money_tv);
            bestView = findView(R.id.best_tv);
        }

        @Override
        public void bind(int position) {
            item = results.get(position);
            Glide.with(context)
                    .load(item.getAvatar())
                    .placeholder(R.drawable.user_icon)
                    .dontAnimate()
                    .transform(new CircleTransform(context))
                    .into(iconView);
            nameView.setText(item.getNickname());
            timeView.setText(item.getTime());
            // If getMoney() yields 1.23, the text reads "+1.23元".
            moneyView.setText("+" + item.getMoney() + "元");
            // Visibility is set in both directions because holders are recycled between rows.
            bestView.setVisibility(item.isBest() ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onClick(View view) {

        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((BaseViewHolder) viewHolder, position);
    }

    @Override
    public int getItemViewType(int position) {
        // There is only one view type, so createItemHolder ignores viewType.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

}
