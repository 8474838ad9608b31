package com.dorvodex.group.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dorvodex.R;
import com.dorvodex.group.model.CircleTransform;
import com.dorvodex.group.model.MsgItem;
import com.dorvodex.util.CommonUtil;

import java.util.List;

/**
 * A chat-style list. Each item's view type is a layout resource id, which createItemHolder
 * inflates directly.
 */
public class MessageAdapter extends RecyclerView.Adapter {
    private List<MsgItem> messages;
    private HongbaoListener listener;
    private Context context;

    public MessageAdapter(Context context, List<MsgItem> messages) {
        this.context = context;
        this.messages = messages;
    }

    @Override
    public int getItemCount() {
        return messages.size();
    }

    public BaseViewHolder createItemHolder(ViewGroup parent, int viewType) {
        BaseViewHolder viewHolder = null;
        // Every MsgItem's getItemType must be one of these four layouts; any other value produces
        // a null holder.
        if (viewType == R.layout.item_msg_hint) {
            viewHolder = new HintViewHolder(LayoutInflater.from(context).inflate(viewType, parent, false));
        } else if (viewType == R.layout.item_msg_hb) {
            viewHolder = new HongbaoViewHolder(LayoutInflater.from(context).inflate(viewType, parent, false));
        } else if (viewType == R.layout.item_msg_rob) {
            viewHolder = new RobMessageViewHolder(LayoutInflater.from(context).inflate(viewType, parent, false));
        } else if (viewType == R.layout.item_msg_next) {
            viewHolder = new MessageViewHolder(LayoutInflater.from(context).inflate(viewType, parent, false));
        }
        return viewHolder;
    }

    public void bindItem(BaseViewHolder viewHolder, int position) {
        viewHolder.position = position;
        viewHolder.bind(position);
    }

    public void setListener(HongbaoListener listener) {
        this.listener = listener;
    }

    class MessageViewHolder extends BaseViewHolder {
        ImageView iconView;
        TextView nameView;
        MsgItem message;

        public MessageViewHolder(View view) {
            super(view);
            iconView = findView(R.id.icon_iv);
            nameView = findView(R.id.name_tv);
        }

        @Override
        public void bind(int position) {
            // Subclasses call super.bind first, so message, icon and name are in place before they
            // add their own fields.
            message = messages.get(position);
            // The message icon is drawn as a circle through CircleTransform.
            Glide.with(context)
                    .load(message.getIcon())
                    .placeholder(R.drawable.user_icon)
                    .dontAnimate()
                    .transform(new CircleTransform(context))
                    .into(iconView);
            nameView.setText(message.getName());
        }

        @Override
        public void onClick(View view) {

        }
    }

    class RobMessageViewHolder extends MessageViewHolder {
        TextView fromNameView;

        public RobMessageViewHolder(View view) {
            super(view);
            fromNameView = findView(R.id.from_name_tv);
        }

        @Override
        public void bind(int position) {
            super.bind(position);
            fromNameView.setText(message.getFromName());
        }
    }

    class HongbaoViewHolder extends MessageViewHolder {
        ImageView hbView;

        public HongbaoViewHolder(View view) {
            super(view);
            hbView = findView(R.id.hb_iv);
        }

        @Override
        public void bind(int position) {
            super.bind(position);
            Glide.with(context)
                    .load(R.drawable.hb_bg)
                    .dontAnimate()
                    .into(hbView);
            // Only the red-packet image is clickable. It reports the holder's position to the
            // listener.
            hbView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (listener != null) {
                listener.onHongbaoClick(position);
            }
        }
    }

    class HintViewHolder extends MessageViewHolder {
        TextView contentView;

        public HintViewHolder(View view) {
            super(view);
            contentView = findView(R.id.cont_tv);
        }

        @Override
        public void bind(int position) {
            super.bind(position);
            // Replaces the icon that super.bind loaded into the same ImageView with a fixed hint
            // icon; the later Glide request takes over the target.
            Glide.with(context)
                    .load(R.drawable.hint_icon)
                    .dontAnimate()
                    .transform(new CircleTransform(context))
                    .into(iconView);
            contentView.setText(message.getContent());
            // Both branches set all three layout values, because recycled holders keep values from
            // the previous message: 230×55 dp with a 5 dp margin, or 70×35 dp with a 9 dp margin.
            if (message.getName().equals("温馨提示")) {
                itemView.setPadding(0, CommonUtil.dpToPx(context, 15), 0, 0);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
                params.width = CommonUtil.dpToPx(context, 230);
                params.height = CommonUtil.dpToPx(context, 55);
                params.leftMargin = CommonUtil.dpToPx(context, 5);
            } else {
                itemView.setPadding(0, 0, 0, 0);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
                params.width = CommonUtil.dpToPx(context, 70);
                params.height = CommonUtil.dpToPx(context, 35);
                params.leftMargin = CommonUtil.dpToPx(context, 9);
            }
        }

    }

    public interface HongbaoListener {
        public void onHongbaoClick(int position);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        bindItem((BaseViewHolder) viewHolder, position);
    }

    @Override
    public int getItemViewType(int position) {
        // The view type comes straight from the item, so it must be a layout id handled in
        // createItemHolder.
        return messages.get(position).getItemType();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemHolder(parent, viewType);
    }

}
