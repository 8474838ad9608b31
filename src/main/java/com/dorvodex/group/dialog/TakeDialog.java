/*
 * Opens a red packet message. It shows the sender's avatar and name, then does one of three
 * things: shows the amount already won, sends a signed grab request, or, when the packet has four
 * or more grab records, offers a link to everyone's results. requestResult's HTTP callbacks post
 * to resultHandler, with what 0 carrying the reply text and what 1 carrying the URL for a retry. A
 * successful grab sets the packet's money, credits the local balance and sends a
 * com.qhb.TakeReceiver.TAKE_HB broadcast.
 */
package com.dorvodex.group.dialog;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dorvodex.R;
import com.dorvodex.dialog.BaseDialog;
import com.dorvodex.group.activity.ResultActivity;
import com.dorvodex.group.model.CircleTransform;
import com.dorvodex.group.model.MsgItem;
import com.dorvodex.group.model.RobItem;
import com.dorvodex.group.model.UserInfo;
import com.dorvodex.util.CommonUtil;
import com.dorvodex.util.HttpUtils;
import com.dorvodex.util.ParamSigner;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 点击后抢红包
 */
public class TakeDialog extends BaseDialog {
    private Activity activity;
    private MsgItem redPacket;

    private LinearLayout holderLayout;
    private TextView moneyText;

    private ImageView openIcon;
    private AnimationDrawable openAnimation;

    /**
     * Retries already made for the grab request; never reset, so the dialog makes at most four
     * requests.
     */
    private int retryCount;

    /**
     * Built without a Looper, so it handles messages on the looper of the thread that constructs
     * the dialog; view updates from HTTP replies go through here.
     */
    private Handler resultHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    openAnimation.stop();
                    openIcon.setVisibility(View.GONE);
                    // An empty reply shows the slow_tv message and credits nothing.
                    if (CommonUtil.isEmpty(msg.obj)) {
                        findViewById(R.id.slow_tv).setVisibility(View.VISIBLE);
                        return true;
                    }
                    try {
                        RobItem robItem = new RobItem();
                        JSONObject robObj = new JSONObject((String) msg.obj);
                        JSONObject hbObj = robObj.optJSONObject("result_content");
                        // Without result_content, updateMoneyFromItems decides. True only sets the
                        // already-grabbed text, and the amount shown below is whatever getMoney
                        // returns after that call. False parses the top-level object itself as the
                        // grab result.
                        if (hbObj == null) {
                            if (redPacket.updateMoneyFromItems()) {
                                TextView alreadyTv = (TextView) findViewById(R.id.already_tv);
                                alreadyTv.setText("已抢过此红包！");
                            } else {
                                robItem.fromJson(robObj);
                                redPacket.setMoney(robItem.getMoney());
                                UserInfo.getInstance().addBalance(robItem.getMoney());
                                activity.sendBroadcast(new Intent("com.qhb.TakeReceiver.TAKE_HB"));
                            }
                        } else {
                            // The grab result sits in result_content; its money is stored on the
                            // packet and added to the balance.
                            robItem.fromJson(hbObj);
                            redPacket.setMoney(robItem.getMoney());
                            UserInfo.getInstance().addBalance(robItem.getMoney());
                            activity.sendBroadcast(new Intent("com.qhb.TakeReceiver.TAKE_HB"));
                        }

                        holderLayout.setVisibility(View.VISIBLE);
                        moneyText.setText(redPacket.getMoney() + "");

                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(activity, "网络异常，请重试！", Toast.LENGTH_SHORT).show();
                        close();
                    }

                    break;
                case 1://重发
                    // Retries while retryCount is 0, 1 or 2; the fourth failed request shows the
                    // error and closes.
                    if (retryCount < 3) {
                        retryCount++;
                        requestResult((String) msg.obj);
                    } else {
                        Toast.makeText(activity, "网络异常，请重试！", Toast.LENGTH_SHORT).show();
                        close();
                    }
                    break;
            }

            return true;
        }
    });

    public TakeDialog(Activity activity, final MsgItem redPacket) {
        super(activity, R.layout.dialog_group_take);
        this.activity = activity;
        this.redPacket = redPacket;
        setHeight(CommonUtil.dpToPx(activity, 370));
        // Avatar loads with a placeholder, no fade and a circular transform.
        Glide.with(activity)
                .load(redPacket.getIcon())
                .placeholder(R.drawable.user_icon).dontAnimate()
                .transform(new CircleTransform(activity))
                .into((ImageView) findViewById(R.id.icon_iv));
        TextView nameText = (TextView) findViewById(R.id.name_tv);
        nameText.setText(redPacket.getName());
        // holderLayout and moneyText are assigned only in this branch, and openIcon and
        // openAnimation only in its inner else; that else is the sole caller of requestResult, so
        // resultHandler never sees them unset.
        if (redPacket.getRobItems().size()<4) {
            holderLayout = (LinearLayout) findViewById(R.id.hb_lin);
            moneyText = (TextView) findViewById(R.id.money_tv);

            // Positive money means the packet already holds a won amount, so it is shown without a
            // request.
            if (redPacket.getMoney() > 0) {
                holderLayout.setVisibility(View.VISIBLE);
                moneyText.setText(redPacket.getMoney() + "");
                TextView alreadyTv = (TextView) findViewById(R.id.already_tv);
                alreadyTv.setText("已抢过此红包！");
            } else {
                openIcon = (ImageView) findViewById(R.id.open_iv);
                openIcon.setVisibility(View.VISIBLE);
                openAnimation = (AnimationDrawable) openIcon.getBackground();
                openAnimation.start();

                // The signature covers hbid, userid, face, nickname and room_id and is appended
                // under the key sign.
                ParamSigner paramSigner = new ParamSigner();
                paramSigner.addParam("hbid", redPacket.getHbId())
                        .addParam("userid", UserInfo.getInstance().getUid())
                        .addParam("face", UserInfo.getInstance().getAvatar())
                        .addParam("nickname", UserInfo.getInstance().getNickname())
                        .addParam("room_id",UserInfo.getInstance().getRoomId());
                String url = "http://api.example/cgi/api.ashx/user_chb_zhenshi?";//真实的
                url += paramSigner.buildUrl("sign", paramSigner.sign());
                requestResult(url);
            }
        }else{
            findViewById(R.id.slow_tv).setVisibility(View.VISIBLE);
            TextView hint = (TextView) findViewById(R.id.hint_tv);
            hint.setText("查看大家手气");
            hint.setTextSize(16);
            hint.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Passes the packet's icon, name and grab records to ResultActivity; the raw
                    // ArrayList cast needs getRobItems to return an ArrayList instance.
                    activity.startActivity(new Intent(activity, ResultActivity.class)
                            .putExtra("icon", redPacket.getIcon())
                            .putExtra("name", redPacket.getName())
                            .putParcelableArrayListExtra("robItems", (ArrayList) redPacket.getRobItems()));
                    close();
                }
            });
        }

    }

    /**
     * Replies are posted after 500 ms, keeping the opening animation running at least that long;
     * failures come back as what 1 after 100 ms with the same URL.
     */
    private void requestResult(final String url) {
        HttpUtils.fetchTextAsync(url, new HttpUtils.ResultCallback<String>() {

            @Override
            public void onSuccess(String data) {
                Message msg = resultHandler.obtainMessage(0, data);
                resultHandler.sendMessageDelayed(msg, 500);
            }

            @Override
            public void onError(Exception e) {
                resultHandler.sendMessageDelayed(resultHandler.obtainMessage(1, url), 100);
            }
        });
    }
}
