/*
 * RecyclerView adapter for the saved red-packet records, one JSONObject per row. The list comes in
 * through the constructor and is replaced by reloadRecords(), which reads
 * HongbaoSettings.getHbRecords() again and redraws every row. onBindViewHolder turns each record
 * into the sender, a formatted time and an amount in yuan.
 */
package com.dorvodex.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvodex.R;
import com.dorvodex.model.HongbaoSettings;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 红包记录列表：每条记录 {"sender": 发红包的人, "time": 抢到的时间(毫秒), "money": 金额(分)}
 */
public class RecordAdapter extends RecyclerView.Adapter<RecordAdapter.RecordHolder> {
    private Context context;
    private List<JSONObject> records;
    /**
     * One formatter per adapter, used only from onBindViewHolder. Locale.CHINA fixes the digits
     * and separators whatever the device language.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);

    public RecordAdapter(Context context, List<JSONObject> records) {
        this.context = context;
        this.records = records;
    }

    /**
     * 重新读取保存的红包记录并刷新列表
     */
    public void reloadRecords() {
        // getHbRecords builds a new list on each call, so the list passed to the constructor is no
        // longer used after this.
        records = HongbaoSettings.getInstance(context).getHbRecords();
        notifyDataSetChanged();
    }

    @Override
    public RecordHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecordHolder(LayoutInflater.from(context).inflate(R.layout.item_record, parent, false));
    }

    @Override
    public void onBindViewHolder(RecordHolder holder, int position) {
        JSONObject record = records.get(position);
        holder.senderTv.setText(record.optString("sender"));
        // A missing time reads as 0 and shows the epoch start in the device time zone.
        holder.timeTv.setText(dateFormat.format(new Date(record.optLong("time"))));
        // money is in fen: 1234 / 100f gives 12.34 and is shown as 12.34元. A missing money field
        // reads as 0 and shows 0.00元.
        holder.moneyTv.setText(String.format(Locale.CHINA, "%.2f元", record.optInt("money") / 100f));
    }

    @Override
    public int getItemCount() {
        return records.size();
    }

    static class RecordHolder extends RecyclerView.ViewHolder {
        TextView senderTv;
        TextView timeTv;
        TextView moneyTv;

        RecordHolder(View itemView) {
            super(itemView);
            senderTv = (TextView) itemView.findViewById(R.id.sender_tv);
            timeTv = (TextView) itemView.findViewById(R.id.time_tv);
            moneyTv = (TextView) itemView.findViewById(R.id.money_tv);
        }
    }
}
