/*
 * Runs a red-packet group room. A background HbPoller repeatedly fetches the room's packet info,
 * builds MsgItem objects from it and posts them to the UI-thread handler, which appends them to
 * items and keeps the scroll position and unread counter in step. A new packet first runs a
 * five-tick countdown (message 0) and then appears (message 1); each grab of it appears as its own
 * message, and message 3 sends the current packet's hbid to user_chb after the user's update time.
 * index, savedIndex, currentHb, countdown and delayMillis are shared between the poller thread and
 * the handler, and clearing running stops both.
 */
package com.dorvodex.group.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvodex.R;
import com.dorvodex.activity.BaseActivity;
import com.dorvodex.group.adapter.MessageAdapter;
import com.dorvodex.group.dialog.PayDialog;
import com.dorvodex.group.dialog.PayHintDialog;
import com.dorvodex.group.dialog.TakeDialog;
import com.dorvodex.group.dialog.TakeHintDialog;
import com.dorvodex.group.model.MsgItem;
import com.dorvodex.group.model.RobItem;
import com.dorvodex.group.model.UserInfo;
import com.dorvodex.util.CommonUtil;
import com.dorvodex.util.HttpUtils;
import com.dorvodex.util.ParamSigner;
import com.dorvodex.util.PrefsUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupActivity extends BaseActivity
        implements View.OnClickListener, MessageAdapter.HongbaoListener {

    /**
     * Position in the current packet's grab list of the next grab to show, from 0 to 3; it resets
     * to 0 when the fourth grab moves on to a new packet.
     */
    private int index;
    /**
     * Set to the value of index after every change to index.
     */
    private int savedIndex;

    private List<MsgItem> items;
    private MessageAdapter adapter;
    private RecyclerView recyclerView;
    private TextView newMsgText;

    /**
     * Remaining countdown ticks for the next packet, set to 5 by parseHbInfo and decremented once
     * a second by message 0.
     */
    private int countdown;
    /**
     * Set true before the poller thread starts and false on destroy or a parse error. Once it is
     * false, messages 0, 1 and 3 are ignored.
     */
    private volatile boolean running;

    private TakeHbReceiver takeReceiver;
    private TextView moneyText;
    /**
     * Sleep between polls: 0 until the first parsed response, then 500 ms, and 6100 ms after
     * parseHbInfo starts a countdown until a branch sets 500 again.
     */
    private long delayMillis;
    /**
     * Packet being grabbed, replaced by parseHbInfo; the poller adds each shown grab to its rob
     * items, and message 3 sends its hbid.
     */
    private MsgItem currentHb;

    /**
     * Count of messages added while the list was not at the bottom; reset by clearNewMsgHint.
     */
    private int unreadCount;

    /**
     * Created during construction on the UI thread, so every case runs there and may touch views
     * and items; the poller changes the screen only by sending these messages.
     */
    private Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    if (!running) {
                        break;
                    }

                    // True only on the first tick, which appends the system-hint item that the
                    // later ticks rewrite.
                    if (countdown == 5) {
                        MsgItem item = new MsgItem(R.layout.item_msg_hint);
                        item.setName("系统提示");
                        item.setContent("" + countdown);
                        items.add(item);

                        if (CommonUtil.isScrolledToBottom(recyclerView)) {
                            clearNewMsgHint();
                        } else {
                            showNewMsgHint();
                        }
                    }

                    // Each tick shows the current value, counts down, and reschedules itself one
                    // second later with the same packet.
                    if (countdown > 0) {
                        // Rewrites the last item, which is the countdown hint as long as nothing
                        // else was appended since the first tick.
                        MsgItem lastItem = items.get(items.size() - 1);
                        lastItem.setContent("" + countdown);
                        countdown--;

                        handler.sendMessageDelayed(handler.obtainMessage(0, msg.obj), 1000);
                    } else {
                        MsgItem lastItem = items.get(items.size() - 1);
                        lastItem.setContent("GO");

                        // Drops any pending tick so the countdown cannot continue after GO.
                        if (handler.hasMessages(0)) {
                            handler.removeMessages(0);
                        }
                        // msg.obj is the packet handed over by parseHbInfo; it appears 100 ms
                        // after GO.
                        handler.sendMessageDelayed(handler.obtainMessage(1, msg.obj), 100);
                    }

                    adapter.notifyDataSetChanged();
                    break;
                case 1:
                    if (!running) {
                        break;
                    }

                    MsgItem item = (MsgItem) msg.obj;
                    items.add(item);
                    // The charge of 10 applies only to packets sent by this user, and only when
                    // items holds more than the welcome hint and this packet, so the first packet
                    // shown on entry (size 2) is not charged.
                    if (item.getItemType() == R.layout.item_msg_hb) {
                        if(items.size() > 2) {
                            if (item.getUserId() == UserInfo.getInstance().getUid()) {
                                UserInfo.getInstance().addBalance(-10);
                                moneyText.setText(UserInfo.getInstance().getBalance() + "");
                            }
                        }
                    }

                    // Follows new messages only when the user is already at the bottom; otherwise
                    // the unread counter grows by one.
                    if (CommonUtil.isScrolledToBottom(recyclerView)) {
                        clearNewMsgHint();
                    } else {
                        showNewMsgHint();
                    }
                    adapter.notifyDataSetChanged();

                    break;
                case 2:
                    Toast.makeText(getApplicationContext(), "网络异常！", Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    if (!running) {
                        break;
                    }

                    // Pending report messages are removed, so several queued reports send a single
                    // request.
                    if (handler.hasMessages(3)) {
                        handler.removeMessages(3);
                    }

                    reportHbTaken();
                    break;
            }
            return true;
        }
    });

    private void showNewMsgHint() {
        unreadCount++;
        newMsgText.setText(unreadCount + " 条新消息");
        if (newMsgText.getVisibility() == View.GONE) {
            newMsgText.setVisibility(View.VISIBLE);
        }
    }

    private void clearNewMsgHint() {
        // Scrolls to the newest item before the counter is reset and hidden.
        recyclerView.scrollToPosition(items.size() - 1);
        unreadCount = 0;
        if (newMsgText.getVisibility() == View.VISIBLE) {
            newMsgText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onHongbaoClick(int position) {
        MsgItem item = items.get(position);
        // While fewer than 4 grabs are recorded, opening the packet needs a balance of at least
        // 10; once 4 grabs are recorded, the dialogs open whatever the balance.
        if (item.getRobItems().size() < 4) {
            if (UserInfo.getInstance().getBalance() < 10) {
                new PayHintDialog(this).show();
                return;
            }
        }

        // The isTakeHint preference, read as a Boolean, skips the hint dialog once it is true.
        if ((Boolean) PrefsUtil.getDefaultPref(this, "isTakeHint", 2)) {
            new TakeDialog(this, item).show();
        } else {
            new TakeHintDialog(this, item).show();
        }
    }

    /**
     * currentHb is always set before any message 3 is queued; both callbacks are empty, so the
     * answer and any failure are ignored.
     */
    private void reportHbTaken() {
        ParamSigner paramSigner = new ParamSigner();
        paramSigner.addParam("hbid", currentHb.getHbId())
                .addParam("room_id", UserInfo.getInstance().getRoomId());
        String url = "http://api.example/cgi/api.ashx/user_chb?"
                + paramSigner.buildUrl("sign", paramSigner.sign());

        HttpUtils.ResultCallback<String> callback = new HttpUtils.ResultCallback<String>() {
            @Override
            public void onError(Exception e) {
            }

            @Override
            public void onSuccess(String response) {
            }
        };

        HttpUtils.fetchTextAsync(url, callback);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.back_iv) {
            finish();
        } else if (id == R.id.room_iv) {
            startActivity(new Intent(this, RoomActivity.class));
        } else if (id == R.id.plus_iv || id == R.id.pay_lin) {
            new PayDialog(this).show();
        } else if (id == R.id.withdraw_lin) {
            startActivity(new Intent(this, WithdrawActivity.class));
        } else if (id == R.id.my_lin) {
            startActivity(new Intent(this, MyActivity.class));
        } else if ( id == R.id.newmsg_count_tv) {
            clearNewMsgHint();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group);

        findViewById(R.id.back_iv).setOnClickListener(this);
        findViewById(R.id.room_iv).setOnClickListener(this);
        findViewById(R.id.plus_iv).setOnClickListener(this);
        findViewById(R.id.pay_lin).setOnClickListener(this);
        findViewById(R.id.withdraw_lin).setOnClickListener(this);
        findViewById(R.id.my_lin).setOnClickListener(this);

        moneyText = (TextView) findViewById(R.id.money_tv);
        newMsgText = (TextView) findViewById(R.id.newmsg_count_tv);
        newMsgText.setOnClickListener(this);

        items = new ArrayList<>();
        // This hint stays as the first item for the life of the screen, since nothing in this
        // class removes items.
        MsgItem item = new MsgItem(R.layout.item_msg_hint);
        item.setName("温馨提示");
        item.setContent("抢包金额最小的发，系统自动代发！红包正在派发中，请稍候！");
        items.add(item);

        adapter = new MessageAdapter(this, items);
        adapter.setListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.group_rv);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // When a scroll settles at the bottom the unread hint is cleared, because the newest
        // messages are in view.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (CommonUtil.isScrolledToBottom(GroupActivity.this.recyclerView)) {
                        clearNewMsgHint();
                    }
                }
            }
        });

        // Broadcasts with this action only refresh the balance text from UserInfo.
        takeReceiver = new TakeHbReceiver();
        registerReceiver(takeReceiver,
                new IntentFilter("com.qhb.TakeReceiver.TAKE_HB"));

        // Set before the thread starts so the poller's first loop check passes.
        running = true;
        new Thread(new HbPoller()).start();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Ends the poller loop at its next check and makes any still-queued messages 0, 1 and 3 do
        // nothing.
        running = false;

        if (takeReceiver != null) {
            unregisterReceiver(takeReceiver);
        }
        if (handler.hasMessages(3)) {
            handler.removeMessages(3);
        }

        // Tells the server the user left the room, using userOut_room; the answer is ignored.
        ParamSigner paramSigner = new ParamSigner();
        paramSigner.addParam("userid", UserInfo.getInstance().getUid())
                .addParam("room_id", UserInfo.getInstance().getRoomId());
        final String url = "http://api.example/cgi/api.ashx/userOut_room?"
                + paramSigner.buildUrl("sign", paramSigner.sign());

        HttpUtils.ResultCallback<String> callback = new HttpUtils.ResultCallback<String>() {
            @Override
            public void onError(Exception e) {
            }

            @Override
            public void onSuccess(String response) {
            }
        };

        HttpUtils.fetchTextAsync(url, callback);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every return to the screen refreshes the balance and closes the screen when no loginInfo
        // is stored.
        moneyText.setText(UserInfo.getInstance().getBalance() + "");
        Object loginInfo = PrefsUtil.getDefaultPref(this, "loginInfo", 1);
        if (CommonUtil.isEmpty(loginInfo)) {
            finish();
        }
    }

    class TakeHbReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case "com.qhb.TakeReceiver.TAKE_HB":
                    moneyText.setText(UserInfo.getInstance().getBalance() + "");
                    break;
            }
        }
    }

    /**
     * Runs on its own thread; fetchHbInfo waits for HttpUtils.fetchText to return and passes
     * results to the UI only through handler messages.
     */
    class HbPoller implements Runnable {

        String url;

        @Override
        public void run() {
            ParamSigner paramSigner = new ParamSigner();
            paramSigner.addParam("room_id", UserInfo.getInstance().getRoomId());
            // The query holds only room_id and its signature, so it is built once per thread.
            url = "http://api.example/cgi/api.ashx/New_hbInfo?"
                    + paramSigner.buildUrl("sign", paramSigner.sign());

            // Each pass fetches and then sleeps for delayMillis; an empty response changes no
            // state, so the next pass simply tries again.
            while (running) {
                fetchHbInfo();

                try {
                    Thread.sleep(delayMillis);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        private void fetchHbInfo() {
            String response = HttpUtils.fetchText(url);
            if (!CommonUtil.isEmpty((Object) response)) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray jsonArray = jsonObject.optJSONArray("result_content");

                    if (currentHb == null) {
                        // 第一次获取
                        index = 0;
                        savedIndex = index;

                        // The first packet is shown at once through message 1 with no countdown,
                        // and the first report is queued after the user's update time in
                        // milliseconds.
                        parseHbInfo(jsonObject, false);

                        delayMillis = 500;

                        handler.sendEmptyMessageDelayed(3, UserInfo.getInstance().getUpdateTime());
                    } else {
                        // Taken when there are grabs to show, i.e. any length other than 4, a list
                        // not yet fully shown, or all 4 grabs of the current packet at once. The
                        // previous packet's full list falls through to the hbid check below.
                        if (jsonArray != null
                                && (jsonArray.length() != 4 || index != 0
                                || currentHb.getHbId().equals(jsonArray.getJSONObject(0).getString("hbid")))) {

                            // Starts at index so grabs shown by an earlier poll are not posted
                            // again; for example, with index 2 and a list of 3, only the third
                            // grab is posted and index becomes 3.
                            for (int i = index; i < jsonArray.length(); i++) {
                                JSONObject grabJson = jsonArray.getJSONObject(i);

                                MsgItem item = new MsgItem(R.layout.item_msg_rob);
                                // message 1 compares the grabber's user id with the user's own id.
                                item.setUserId(grabJson.getInt("userid"));
                                item.setIcon(grabJson.getString("face"));
                                item.setName(grabJson.getString("nickname"));
                                item.setFromName(currentHb.getName());

                                RobItem robItem = new RobItem();
                                robItem.setUserId(item.getUserId());
                                robItem.setAvatar(item.getIcon());
                                robItem.setNickname(item.getName());
                                robItem.setTime(grabJson.getString("date"));
                                robItem.setMoney((float) grabJson.getDouble("money"));
                                currentHb.addItem(robItem);

                                // Each grab is posted with the same 100 ms delay as it is built,
                                // which keeps the grabs in list order.
                                handler.sendMessageDelayed(handler.obtainMessage(1, item), 100);

                                // The fourth grab completes the packet: this same response's
                                // fhbinfo becomes the next packet with a countdown, and the method
                                // returns even if the list held more entries.
                                if (index == 3) {
                                    index = 0;
                                    savedIndex = index;

                                    parseHbInfo(jsonObject, true);

                                    // Posted with a 100 ms delay, so it appears before the
                                    // countdown hint, whose first tick is at 500 ms.
                                    MsgItem nextItem = new MsgItem(R.layout.item_msg_next);
                                    nextItem.setIcon(currentHb.getIcon());
                                    nextItem.setName(currentHb.getName());
                                    handler.sendMessageDelayed(handler.obtainMessage(1, nextItem), 100);

                                    return;
                                } else {
                                    index++;
                                    savedIndex = index;
                                }
                            }

                            if (savedIndex == index) {
                                handler.sendEmptyMessageDelayed(3, UserInfo.getInstance().getUpdateTime());
                            }
                            return;
                        }

                        // Here the list is missing or holds another packet's 4 grabs (a full list
                        // of the current packet is taken above), so polling continues at 500 ms
                        // and the report is queued again.
                        if (jsonArray != null
                                && currentHb.getHbId().equals(jsonArray.getJSONObject(0).getString("hbid"))) {
                            index = 0;
                            savedIndex = index;

                            parseHbInfo(jsonObject, true);

                        } else {
                            delayMillis = 500;
                            handler.sendEmptyMessageDelayed(3, UserInfo.getInstance().getUpdateTime());
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed response ends polling and silences messages 0, 1 and 3 for good,
                    // since only onCreate sets running to true.
                    running = false;
                }
            }
        }

        /**
         * Replaces currentHb with the packet in the response's fhbinfo object; a missing key
         * throws after currentHb is replaced but before any message is posted.
         */
        private void parseHbInfo(JSONObject jsonObject, boolean needDelay) throws JSONException {
            currentHb = new MsgItem(R.layout.item_msg_hb);
            jsonObject = jsonObject.getJSONObject("fhbinfo");
            currentHb.setUserId(jsonObject.getInt("userid"));
            currentHb.setIcon(jsonObject.getString("face"));
            currentHb.setName(jsonObject.getString("nickname"));
            currentHb.setHbId(jsonObject.getString("hbid"));

            if (needDelay) {
                countdown = 5;
                // Covers the countdown: ticks at 500 to 4500 ms show 5 to 1, GO comes at 5500 ms
                // and the packet at about 5600 ms, so the next poll, 6100 ms later, comes after
                // the packet is on screen.
                delayMillis = 6100;

                handler.sendMessageDelayed(handler.obtainMessage(0, currentHb), 500);
            } else {
                handler.sendMessageDelayed(handler.obtainMessage(1, currentHb), 100);
            }
        }
    }
}
