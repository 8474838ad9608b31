/*
 * Adapter over the activity's item list with an optional trailing footer row. When hasMore is set,
 * getItemCount adds one row; that row has view type 0 and uses MoreViewHolder, whose bind asks the
 * listener for the next page. The loading flag lets one bind trigger only one request until the
 * owner calls setLoading(false). Other rows use DaybookViewHolder to show one DaybookItem each.
 */
package com.dorvodex.hbplay;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvodex.R;
import com.dorvodex.group.adapter.BaseViewHolder;
import com.dorvodex.group.model.DaybookItem;

import java.util.List;

public class HbplayDaybookAdapter extends RecyclerView.Adapter {
	private Context context;
	private boolean hasMore;
	private OnItemActionListener listener;
	private boolean loading;
	/**
	 * The same list object the activity appends to; changes appear after notifyDataSetChanged.
	 */
	private List<DaybookItem> items;

	public HbplayDaybookAdapter(Context context, List<DaybookItem> items) {
		this.context = context;
		this.items = items;
	}

	@Override
	public int getItemCount() {
		int count = this.items.size();
		if (this.hasMore) {
			return count + 1;
		} else {
			return count;
		}

	}

	@Override
	public int getItemViewType(int position) {
		// Any position past the last item is the footer, type 0.
		return position >= items.size() ? 0 : 1;
	}

	public BaseViewHolder createHolder(ViewGroup parent, int viewType) {
		switch (viewType) {
		case 0:
			return new MoreViewHolder(LayoutInflater.from(context).inflate(R.layout.item_more, parent, false));
		default:
			return new DaybookViewHolder(LayoutInflater.from(context).inflate(R.layout.item_hbplay_daybook, parent, false));
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createHolder(parent, viewType);
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindHolder((BaseViewHolder) holder, position);
	}

	public void bindHolder(BaseViewHolder holder, int position) {
		// Stored on the holder so its onClick can report which row was tapped.
		holder.position = position;
		holder.bind(position);
	}

	public void setLoading(boolean loading) {
		this.loading = loading;
	}

	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}

	public void setOnItemActionListener(OnItemActionListener listener) {
		this.listener = listener;
	}

	class DaybookViewHolder extends BaseViewHolder {

		DaybookItem item;

		TextView typeTv;
		TextView nameTv;
		TextView stateTv;
		TextView timeTv;

		public DaybookViewHolder(View view) {
			super(view);
			typeTv = (TextView) findView(R.id.type_tv);
			nameTv = (TextView) findView(R.id.name_tv);
			stateTv = (TextView) findView(R.id.state_tv);
			timeTv = (TextView) findView(R.id.time_tv);
		}

		@Override
		public void bind(int position) {
			item = items.get(position);
			typeTv.setText(item.getType());
			nameTv.setText(item.getName());
			timeTv.setText(item.getDate());

			// Only the exact status "success" shows as done; any other value shows as waiting.
			if (item.getStatus().equals("success")) {
				stateTv.setText("充值成功");
				stateTv.setTextColor(0xff2892E8);
			} else {
				stateTv.setText("等待充值");
				stateTv.setTextColor(0xffE70000);
			}

		}

		@Override
		public void onClick(View view) {
			// Reports taps only for data rows, and only when a listener is set.
			if ((this.position < HbplayDaybookAdapter.this.items.size()) && (HbplayDaybookAdapter.this.listener != null))
				HbplayDaybookAdapter.this.listener.onItemClick(this.position);
		}
	}

	class MoreViewHolder extends BaseViewHolder {
		LinearLayout moreLayout;

		public MoreViewHolder(View view) {
			super(view);
			moreLayout = (LinearLayout) view.findViewById(R.id.more_lin);
		}

		// Reaching the footer triggers loading of the next page
		@Override
		public void bind(int position) {
			// Only the footer sits at items.size(). Setting loading before calling the listener
			// means a rebind while the request is pending triggers nothing more.
			if ((position == HbplayDaybookAdapter.this.items.size()) && (HbplayDaybookAdapter.this.hasMore) && (!HbplayDaybookAdapter.this.loading)) {
				HbplayDaybookAdapter.this.loading = true;
				if (HbplayDaybookAdapter.this.listener != null)
					HbplayDaybookAdapter.this.listener.onLoadMore();
			}
		}

		@Override
		public void onClick(View view) {
		}
	}

	public interface OnItemActionListener {
		void onItemClick(int position);

		void onLoadMore();
	}
}
