package com.dorvodex.group.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvodex.R;
import com.dorvodex.group.model.DaybookItem;

import java.util.List;

/**
 * A DaybookItem list with an optional trailing "more" row. When that row binds, onLoadMore fires
 * once until setLoadingMore(false) is called.
 */
public class DaybookAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<DaybookItem> items;
    private boolean showLoadMore;
    private boolean loadingMore;
    private DaybookListener listener;

    public DaybookAdapter(Context context, List<DaybookItem> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // The footer adds one row. For example, 20 items with showLoadMore gives 21 rows, and
        // position 20 is the "more" row.
        return items.size() + (showLoadMore ? 1 : 0);
    }

    public BaseViewHolder createItemHolder(ViewGroup parent, int viewType) {
        BaseViewHolder viewHolder = null;
        switch (viewType) {
            case 0:
                viewHolder = new MoreViewHolder(LayoutInflater.from(context).inflate(R.layout.item_more, parent, false));
                break;
            default:
                viewHolder = new DaybookViewHolder(LayoutInflater.from(context).inflate(R.layout.item_group_daybook, parent, false));
                break;
        }
        return viewHolder;
    }

    public void bindItem(BaseViewHolder viewHolder, int position) {
        viewHolder.position = position;
        viewHolder.bind(position);
    }

    public void setListener(DaybookListener listener) {
        this.listener = listener;
    }

    class MoreViewHolder extends BaseViewHolder {
        LinearLayout moreLayout;

        public MoreViewHolder(View view) {
            super(view);
            moreLayout = (LinearLayout) view.findViewById(R.id.more_lin);
        }

        @Override
        public void bind(int position) {
            // loadingMore stops repeated rebinds of the footer from firing onLoadMore again. It
            // becomes true even when no listener is set, so the caller must reset it through
            // setLoadingMore(false) or no further load happens.
            if (position == items.size() && showLoadMore && !loadingMore) {
                loadingMore = true;
                if (listener != null) {
                    listener.onLoadMore();
                }
            }
        }

        @Override
        public void onClick(View v) {

        }
    }

    class DaybookViewHolder extends BaseViewHolder {
        ImageView dotView;
        TextView nameView;
        TextView timeView;
        LinearLayout moneyLayout;
        TextView moneyView;
        TextView stateView;
        DaybookItem item;

        public DaybookViewHolder(View view) {
            super(view);
            dotView = findView(R.id.dot_iv);
            nameView = findView(R.id.name_tv);
            timeView = findView(R.id.time_tv);
            moneyLayout = findView(R.id.money_lin);
            moneyView = findView(R.id.money_tv);
            stateView = findView(R.id.state_tv);
        }

        @Override
        public void bind(int position) {
            item = items.get(position);
            itemView.setOnClickListener(this);
            // Only the first row gets the distinct dot drawable.
            if (position == 0) {
                dotView.setImageResource(R.drawable.pay_cir_btn_bg);
            } else {
                dotView.setImageResource(R.drawable.dot_cir);
            }
            timeView.setText(item.getDate());
            // getType() and getStatus() must be non-null. A "tx" row shows a negative amount only
            // on "success"; otherwise the amount is hidden and the state view is shown. All other
            // types show "+" and their own name.
            if (item.getType().equals("tx")) {
                nameView.setText("提现");
                if (item.getStatus().equals("success")) {
                    stateView.setVisibility(View.GONE);
                    moneyLayout.setVisibility(View.VISIBLE);
                    moneyView.setText("-" + item.getMoney());
                } else {
                    stateView.setVisibility(View.VISIBLE);
                    moneyLayout.setVisibility(View.GONE);
                }
            } else {
                nameView.setText(item.getName());
                stateView.setVisibility(View.GONE);
                moneyLayout.setVisibility(View.VISIBLE);
                moneyView.setText("+" + item.getMoney());
            }
        }

        @Override
        public void onClick(View view) {
            // Keeps clicks on the footer position from reaching onItemClick.
            if (position < items.size() && listener != null) {
                listener.onItemClick(position);
            }
        }
    }

    public interface DaybookListener {
        public void onItemClick(int position);

        public void onLoadMore();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((BaseViewHolder) viewHolder, position);
    }

    @Override
    public int getItemViewType(int position) {
        // Positions past the data map to type 0 (the "more" holder); data rows map to 1. For
        // example, with 20 items, position 20 is type 0.
        return position >= items.size() ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

    public void setShowLoadMore(boolean showLoadMore) {
        this.showLoadMore = showLoadMore;
    }

    public void setLoadingMore(boolean loadingMore) {
        this.loadingMore = loadingMore;
    }
}
