package com.dorvodex.group.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorvodex.R;
import com.dorvodex.group.model.CircleTransform;
import com.dorvodex.group.model.RoomInfo;
import com.dorvodex.util.CommonUtil;

import java.util.List;

/**
 * Rooms shown in a staggered grid. hasFooter adds one extra row to the count.
 */
public class RoomAdapter extends RecyclerView.Adapter {
    private Context context;
    private List<RoomInfo> rooms;
    private boolean hasFooter;
    private boolean ruleShown;
    private RoomListener listener;

    public RoomAdapter(Context context, List<RoomInfo> rooms) {
        this.context = context;
        this.rooms = rooms;
    }

    @Override
    public int getItemCount() {
        return rooms.size() + (hasFooter ? 1 : 0);
    }

    public BaseViewHolder createItemHolder(ViewGroup parent, int viewType) {
        BaseViewHolder viewHolder;
        // Any type other than item_group_room gets the bottom holder.
        if (viewType == R.layout.item_group_room) {
            viewHolder = new RoomViewHolder(LayoutInflater.from(context).inflate(viewType, parent, false));
        } else {
            viewHolder = new RoomBottomViewHolder(LayoutInflater.from(context).inflate(R.layout.item_group_room_bottom, parent, false));
        }
        return viewHolder;
    }

    public void bindItem(BaseViewHolder viewHolder, int position) {
        viewHolder.position = position;
        viewHolder.bind(position);
    }

    class RoomViewHolder extends BaseViewHolder {
        ImageView iconView;
        TextView nameView;
        RoomInfo room;

        public RoomViewHolder(View view) {
            super(view);
            iconView = findView(R.id.icon_iv);
            nameView = findView(R.id.name_tv);
        }

        @Override
        public void bind(int position) {
            room = rooms.get(position);
            Glide.with(context)
                    .load(room.getIconUrl())
                    .placeholder(R.drawable.user_icon)
                    .dontAnimate()
                    .transform(new CircleTransform(context))
                    .into(iconView);
            nameView.setText(room.getName());
        }

        @Override
        public void onClick(View v) {

        }

    }

    class RoomBottomViewHolder extends BaseViewHolder {
        TextView roomView;
        LinearLayout lookLayout;
        TextView ruleView;
        RoomInfo room;

        public RoomBottomViewHolder(View view) {
            super(view);
            roomView = findView(R.id.room_tv);
            lookLayout = findView(R.id.look_lin);
            ruleView = findView(R.id.rule_tv);
        }

        @Override
        public void bind(int position) {
            room = rooms.get(position);
            roomView.setText(room.getRoomName());
            lookLayout.setOnClickListener(this);
            // The rule text and lookLayout's selected state follow ruleShown, which lives in the
            // adapter rather than on the holder's view.
            lookLayout.setSelected(ruleShown);
            ruleView.setVisibility(ruleShown ? View.VISIBLE : View.GONE);
            // Full span makes this row stretch across all grid columns. A 10 dp top margin
            // separates it from the rooms above.
            StaggeredGridLayoutManager.LayoutParams params = new StaggeredGridLayoutManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.setFullSpan(true);
            params.topMargin = CommonUtil.dpToPx(context, 10);
            itemView.setLayoutParams(params);
        }

        @Override
        public void onClick(View view) {
            if (position < rooms.size()) {
                if (view.getId() == R.id.look_lin) {
                    // After toggling, notifyDataSetChanged rebinds the row so ruleView visibility
                    // picks up the new state.
                    ruleShown = !ruleShown;
                    notifyDataSetChanged();
                } else if (listener != null) {
                    listener.onRoomClick(position);
                }
            }
        }
    }

    public interface RoomListener {
        public void onRoomClick(int position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((BaseViewHolder) viewHolder, position);
    }

    @Override
    public int getItemViewType(int position) {
        // RoomInfo.getType() must return the item_group_room layout id for normal rooms; anything
        // else binds as the bottom row.
        return rooms.get(position).getType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

}
