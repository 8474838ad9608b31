/*
 * Loads the rooms for the current user's room ID from the server and shows them in a five-span
 * grid, with the first room's name in a header text. loadRooms shows a blocking progress dialog
 * and requests a signed URL through HttpUtils. The reply is parsed into RoomInfo objects inside
 * the callback, then the work moves to the UI thread to update the rooms list, the header and the
 * adapter. The rooms list is created in onCreate and handed to RoomAdapter, so the adapter shows
 * whatever is added to it once notified.
 */
package com.dorvodex.group.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvodex.R;
import com.dorvodex.activity.BaseActivity;
import com.dorvodex.group.adapter.RoomAdapter;
import com.dorvodex.group.model.RoomInfo;
import com.dorvodex.group.model.UserInfo;
import com.dorvodex.util.HttpUtils;
import com.dorvodex.util.ParamSigner;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class RoomActivity extends BaseActivity implements View.OnClickListener {
    private RecyclerView roomRecycler;
    TextView roomTv;
    RoomAdapter roomAdapter;
    List<RoomInfo> rooms;

    public void loadRooms() {
        final ProgressDialog progressDialog = ProgressDialog.show(this, null, "正在加载中...");
        // Not cancelable, so the dialog stays up until one of the callbacks below dismisses it.
        progressDialog.setCancelable(false);
        ParamSigner signer = new ParamSigner();
        signer.addParam("room_id", UserInfo.getInstance().getRoomId());
        // The query string comes from the signer's buildUrl, which receives room_id and also the
        // sign() result under the name sign.
        String url = "http://server.example/cgi/api.ashx/Get_room?" + signer.buildUrl("sign", signer.sign());
        HttpUtils.fetchTextAsync(url, new HttpUtils.ResultCallback<String>() {
            @Override
            public void onError(Exception e) {
                // Toast and dialog work is posted with runOnUiThread because the callback may
                // arrive on another thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), "网络异常！", Toast.LENGTH_SHORT).show();
                        progressDialog.dismiss();
                    }
                });
            }
            // This flag is a field of this callback instance, so each loadRooms call starts with
            // it false. It carries the parse result from onSuccess into the posted Runnable.
            boolean hasError;
            @Override
            public void onSuccess(String response) {
                final List<RoomInfo> items = new ArrayList<>();
                try {
                    // A JSONException at any element discards the whole batch: the items parsed so
                    // far are never added, because hasError is checked first.
                    JSONArray array = new JSONArray(response);
                    for (int i = 0; i < array.length(); i++) {
                        items.add(new RoomInfo(array.getJSONObject(i)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    hasError = true;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (hasError) {
                            Toast.makeText(RoomActivity.this, "数据异常！", Toast.LENGTH_SHORT).show();
                        } else {
                            // Appends to the same list the adapter holds, so a later loadRooms
                            // call adds to the rooms already shown. An empty array leaves the
                            // header blank.
                            rooms.addAll(items);
                            roomTv.setText(rooms.size() > 0 ? rooms.get(0).getName() : "");
                        }
                        progressDialog.dismiss();
                        // Runs on both branches; on a parse error the list is unchanged.
                        roomAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_iv) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_room);
        findViewById(R.id.back_iv).setOnClickListener(this);
        roomTv = (TextView) findViewById(R.id.room_tv);

        roomRecycler = (RecyclerView) findViewById(R.id.room_rv);
        // Must exist before loadRooms runs, since the callback adds to this list and the adapter
        // reads from it.
        rooms = new ArrayList<RoomInfo>();
        roomAdapter = new RoomAdapter(this, rooms);
        // Five spans across, scrolling vertically.
        roomRecycler.setLayoutManager(new StaggeredGridLayoutManager(5, StaggeredGridLayoutManager.VERTICAL));
        roomRecycler.setAdapter(roomAdapter);
        loadRooms();

    }
}
