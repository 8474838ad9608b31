package com.dorvodex.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.tracker.Analytics;
import com.dorvodex.R;
import com.dorvodex.dialog.HintDialog;
import com.dorvodex.dialog.RewardDialog;
import com.dorvodex.model.HongbaoSettings;
import com.dorvodex.model.ViewHelper;
import com.dorvodex.service.NotificationHelper;
import com.dorvodex.service.QhbReceiver;
import com.dorvodex.util.PrefsUtil;
import com.dorvodex.util.UpdateManager;

import java.util.Random;

public class MainActivity extends BaseActivity implements View.OnClickListener, QhbReceiver.StateListener {
    private TextView countTv;
    private TextView moneyTv;
    private ImageView stateIv;
    private ImageView caishenIv;
    private ImageView rewardIv;
    private TextView contactTv;
    private TextView hornTv;
    private Button recommBtn;
    private View rootView;

    private Animation stateAnim;
    private AnimationDrawable rewardFrames;
    private AnimationDrawable caishenFrames;

    private HintDialog hintDialog;

    private String[] featureNames = {"SVIP功能", "手气最佳功能", "抢大包功能", "躲避小包功能",
            "抢红包加速功能", "智能干扰竞争者功能", "息屏抢红包功能", "自动答谢功能", "神秘功能"};

    private ViewHelper.GroupToggler bannerAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rootView = LayoutInflater.from(this).inflate(R.layout.activity_main, null);
        setContentView(rootView);

        bannerAd = new ViewHelper.GroupToggler((ViewGroup) findViewById(R.id.banner_lin));

        if (!NotificationHelper.isReady()) sendBroadcast(new Intent("com.qhb.service.QhbReceiver.ACTION_QHB_NOTIFY"));

        QhbReceiver.addListener(this);

        UpdateManager.start(this);

        initViews();
    }

    /**
     * 更新抢红包功能的开启与关闭状态
     * @param enable true开启，false关闭
     */
    private void updateServiceState(boolean enable) {
        if (enable) {
            if (hintDialog != null) hintDialog.close();
            setAnimating(HongbaoSettings.getInstance(this).isOpenQhb());
        } else {
            if (hintDialog == null) hintDialog = new HintDialog(this);
            hintDialog.show();
        }
    }

    /**
     * 设置红包功能状态开启或关闭，以及对应的动画
     * @param running true开启，false关闭
     */
    private void setAnimating(boolean running) {
        stateIv.setSelected(running);
        if (running) {
            stateAnim.start();
            caishenFrames.start();
        } else {
            caishenFrames.stop();
            stateAnim.cancel();
        }
    }

    /**
     * 初始化页面视图
     */
    private void initViews() {
        countTv = (TextView) findViewById(R.id.hb_count_tv);
        moneyTv = (TextView) findViewById(R.id.hb_money_tv);

        stateAnim = AnimationUtils.loadAnimation(this, R.anim.state_press_anim);
        stateAnim.setInterpolator(new LinearInterpolator());
        stateIv = (ImageView) findViewById(R.id.state_iv);
        stateIv.setAnimation(stateAnim);

        caishenIv = (ImageView) findViewById(R.id.caishen_iv);
        caishenIv.setOnClickListener(this);
        caishenFrames = (AnimationDrawable) caishenIv.getBackground();

        findViewById(R.id.vip_btn).setOnClickListener(this);
        recommBtn = (Button) findViewById(R.id.recomm_btn);
        recommBtn.setOnClickListener(this);
        findViewById(R.id.share_btn).setOnClickListener(this);
        findViewById(R.id.help_btn).setOnClickListener(this);
        findViewById(R.id.record_btn).setOnClickListener(this);

        rewardIv = (ImageView) findViewById(R.id.reward_iv);
        rewardIv.setOnClickListener(this);
        rewardIv.setOnTouchListener(new View.OnTouchListener() {
            float downX;
            float downY;
            boolean movedView = false;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int dx = (int)(event.getX() - downX + 0.5);
                        int dy = (int)(event.getY() - downY + 0.5);
                        if (dx == 0 && dy == 0) break;

                        int parentWidth = rootView.getWidth();
                        int parentHeight = rootView.getHeight();
                        int viewWidth = v.getWidth();
                        int viewHeight = v.getHeight();

                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                        if (!movedView) {
                            movedView = true;
                            params.leftMargin = parentWidth - viewWidth;
                        }

                        // 处理水平位移
                        params.leftMargin += dx;
                        if (params.leftMargin < 0) {
                            params.leftMargin = 0;
                        } else if (params.leftMargin > parentWidth - viewWidth) {
                            params.leftMargin = parentWidth - viewWidth;
                        }
                        params.rightMargin = parentWidth - viewWidth - params.leftMargin;

                        // 处理垂直位移
                        params.topMargin += dy;
                        if (params.topMargin < 0) {
                            params.topMargin = 0;
                        } else if (params.topMargin > parentHeight - viewHeight) {
                            params.topMargin = parentHeight - viewHeight;
                        }
                        params.bottomMargin = parentHeight - viewHeight - params.topMargin;

                        rewardIv.setLayoutParams(params);
                        break;
                    case MotionEvent.ACTION_UP:
                        // 这里判断一下如果没滑动就触发点击事件
                        if (event.getX() - downX == 0 && event.getY() - downY == 0) v.performClick();
                        break;
                }
                return true;
            }
        });
        rewardFrames = (AnimationDrawable) rewardIv.getBackground();
        rewardFrames.start();

        contactTv = (TextView) findViewById(R.id.contact_tv);
        contactTv.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        contactTv.setOnClickListener(this);

        TextView userIdTv = (TextView) findViewById(R.id.userid_tv);
        int userId = (Integer) PrefsUtil.getDefaultPref(this, "userid", 0);
        if (userId == 0) {
            String stampStr = System.currentTimeMillis() + "";
            userId = Integer.parseInt(stampStr.substring(stampStr.length() - 6)) + 1010000000 + new Random().nextInt(1000000);
            PrefsUtil.putDefaultPref(this, "userid", userId, 0);
        }
        userIdTv.setText("用户ID：" + userId);

        hornTv = (TextView) findViewById(R.id.horn_tv);
    }

    private String buildRewardNews() {
        Random rand = new Random();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            int timeBefore = rand.nextInt(5) + 1;
            String stampStr = System.currentTimeMillis() + "";
            int userId = Integer.parseInt(stampStr.substring(stampStr.length() - 6)) + 1010000000 + rand.nextInt(1000000);
            String feature = featureNames[rand.nextInt(featureNames.length)];
            float money = (rand.nextInt(19000) + 1000) / 100f;
            sb.append("    ").append(timeBefore).append("秒前用户").append(userId).append("开通了").append(feature).append("，抢到了").append(money).append("元");
        }
        return sb.toString();
    }

    //region 监听抢红包功能的开启与关闭状态

    @Override
    public void onEnabledChanged(boolean enable) {
        updateServiceState(enable);
    }

    @Override
    public void onRunningChanged(boolean run) {
        setAnimating(run);
    }

    //endregion

    @Override
    protected void onDestroy() {
        super.onDestroy();
        QhbReceiver.removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bannerAd.setEnabled(!HongbaoSettings.getInstance(this).isAdFree());

        countTv.setText("" + HongbaoSettings.getInstance(this).getHbCount());
        moneyTv.setText("" + HongbaoSettings.getInstance(this).getHbMoney() / 100f);

        rewardIv.setVisibility(HongbaoSettings.getInstance(this).isRewardVisible() ? View.VISIBLE : View.GONE);
        hornTv.setText(buildRewardNews());

        recommBtn.setVisibility(HongbaoSettings.getInstance(this).isRecommendVisible() ? View.VISIBLE : View.GONE);

        if (HongbaoSettings.getInstance(this).isContactVisible()) {
            contactTv.setVisibility(View.VISIBLE);
        }

        updateServiceState(HongbaoSettings.getInstance(this).isServiceEnabled());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    //region 界面中的按钮点击用户体验分析

    @Override
    public void onClick(View v) {
        if (!QhbApplication.analyticsStarted) {
            QhbApplication.analyticsStarted = true;
            Analytics.init();
        }

        int id = v.getId();
        if (id == R.id.caishen_iv) {
            if (HongbaoSettings.getInstance(this).isServiceEnabled()) {
                String action = HongbaoSettings.getInstance(this).isOpenQhb()
                        ? "com.qhb.service.QhbReceiver.ACTION_QHB_CLOSE" : "com.qhb.service.QhbReceiver.ACTION_QHB_OPEN";

                sendBroadcast(new Intent(action));
            } else {
                try {
                    startActivity(new Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
                    stateIv.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(getApplicationContext(), HintActivity.class));
                        }
                    }, 300);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                    Toast.makeText(this, "您的手机无法自动跳转到服务设置界面,请手动前往辅助服务设置界面！", Toast.LENGTH_SHORT).show();
                }
            }
        } else if (id == R.id.vip_btn) {
            Analytics.trackEvent("点击", "VIP功能");
            startActivity(new Intent(this, SettingActivity.class));
        } else if (id == R.id.share_btn) {
            Analytics.trackEvent("点击", "分享好友");
            startActivity(new Intent(this, ShareActivity.class));
        } else if (id == R.id.help_btn) {
            Analytics.trackEvent("点击", "红包帮助");
            startActivity(new Intent(this, HelpActivity.class));
        } else if (id == R.id.record_btn) {
            Analytics.trackEvent("点击", "红包记录");
            startActivity(new Intent(this, RecordActivity.class));
        } else if (id == R.id.contact_tv) {
            startActivity(new Intent(this, ContactActivity.class));
        } else if (id == R.id.reward_iv) {
            Analytics.trackEvent("点击", "打赏");
            new RewardDialog(this).show();
        }
    }

    //endregion
}
