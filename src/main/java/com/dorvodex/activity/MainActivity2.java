package com.dorvodex.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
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
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.analytics.tracker.Analytics;
import com.joingrop.JoinQ;
import com.dorvodex.R;
import com.dorvodex.dialog.LotteryDialog;
import com.dorvodex.dialog.MainPayDialog;
import com.dorvodex.dialog.RewardDialog;
import com.dorvodex.model.HongbaoSettings;
import com.dorvodex.model.ViewHelper;
import com.dorvodex.model.VipInfo;
import com.dorvodex.service.NotificationHelper;
import com.dorvodex.service.QhbNotifyService;
import com.dorvodex.service.QhbReceiver;
import com.dorvodex.share.ShareSelectActivity;
import com.dorvodex.util.CommonUtil;
import com.dorvodex.util.PrefsUtil;
import com.dorvodex.util.UpdateManager;

import java.util.Random;

public class MainActivity2 extends BaseActivity implements View.OnClickListener, QhbReceiver.StateListener {

    private View rootView;

    private String[] featureNames = {"SVIP功能", "手气最佳功能", "抢大包功能", "躲避小包功能",
            "抢红包加速功能", "智能干扰竞争者功能", "息屏抢红包功能", "自动答谢功能", "神秘功能",};

    private ImageView qiangImage;
    private Button openButton;
    private ImageView stateImage;

    private Animation pressAnim;
    private TextView hbCountText;
    private TextView hbMoneyText;
    private Button recordButton;

    private ImageView rewardImage;
    private ImageView smallImage;
    private ImageView babyImage;
    private ImageView closeImage;
    private AnimationDrawable rewardAnim;
    private AnimationDrawable babyAnim;
    private TextView hornText;
    private boolean shareOnResume;
    private boolean floatersHidden;
    private ViewHelper.GroupToggler bannerView;
    private TextView contactText;
    private RelativeLayout hintLayout;

    private void applyMatchingItem(VipInfo item, String key) {
        for (VipInfo feature : HongbaoSettings.getInstance(this).getFeatures()) {
            if (feature.getKey().equals(key)) {
                item.setCurrPrice(feature.getCurrPrice());
                break;
            }
        }
    }

    private void initHint() {
        hintLayout = (RelativeLayout) findViewById(R.id.hint_rel);
        findViewById(R.id.hint_ok_iv).setOnClickListener(this);

        boolean isHint = (boolean) PrefsUtil.getDefaultPref(this, "isHint", 2);
        if (isHint) {
            hintLayout.setVisibility(View.GONE);
        } else {
            hintLayout.setVisibility(View.VISIBLE);
        }
    }

    private void setDorvoDexEnabled(boolean open) {
        if (open) {
            updateRunningState(HongbaoSettings.getInstance(this).isOpenQhb());
            if (CommonUtil.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR2)) {
                if (!QhbNotifyService.isRunning()) {
                    try {//跳转到通知
                        startActivity(new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"));
                        stateImage.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(new Intent(getApplicationContext(), HintActivity.class).putExtra("isNotify", true));
                            }
                        }, 500);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW).setClassName("com.android.settings", "com.android.settings.Settings$NotificationAccessSettingsActivity"));
                            stateImage.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    startActivity(new Intent(getApplicationContext(), HintActivity.class).putExtra("isNotify", true));
                                }
                            }, 500);
                        } catch (ActivityNotFoundException e2) {
                            e2.printStackTrace();
                            Toast.makeText(this, "您的手机无法自动跳转到通知使用权服务设置界面,请手动前往设置！", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        } else {
            updateRunningState(false);
        }
    }

    private void updateRunningState(boolean isRunning) {
        stateImage.setSelected(isRunning);
        if (isRunning) {
            pressAnim.start();
            openButton.setText("关闭抢红包");
        } else {
            pressAnim.cancel();
            openButton.setText("开启抢红包");
        }
    }

    private void initViews() {
        hbCountText = (TextView) findViewById(R.id.hb_count_tv);
        hbMoneyText = (TextView) findViewById(R.id.hb_money_tv);

        pressAnim = AnimationUtils.loadAnimation(this, R.anim.state_press_anim);
        pressAnim.setInterpolator(new LinearInterpolator());

        stateImage = (ImageView) findViewById(R.id.state_iv);
        stateImage.setAnimation(pressAnim);

        qiangImage = (ImageView) findViewById(R.id.iv_home_qiang);
        qiangImage.setOnClickListener(this);
        openButton = (Button) findViewById(R.id.open_btn);
        openButton.setOnClickListener(this);

        findViewById(R.id.best_lin).setOnClickListener(this);
        findViewById(R.id.svip_lin).setOnClickListener(this);
        findViewById(R.id.mystery_lin).setOnClickListener(this);
        findViewById(R.id.share_lin).setOnClickListener(this);
        findViewById(R.id.min_lin).setOnClickListener(this);
        findViewById(R.id.speedup_lin).setOnClickListener(this);
        findViewById(R.id.big_lin).setOnClickListener(this);
        findViewById(R.id.more_lin).setOnClickListener(this);
        findViewById(R.id.help_btn).setOnClickListener(this);

        recordButton = (Button) findViewById(R.id.record_btn);
        recordButton.setOnClickListener(this);

        rewardImage = (ImageView) findViewById(R.id.reward_iv);
        rewardImage.setOnClickListener(this);
        rewardImage.setOnTouchListener(new View.OnTouchListener() {
            float startRingImageX;
            float startRingImageY;
            int CLICK_SLOP;
            boolean movedView = false;

            {
                CLICK_SLOP = CommonUtil.dpToPx(getApplicationContext(), 1.0F);
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startRingImageX = event.getX();
                        startRingImageY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int moveX = (int) (event.getX() - startRingImageX + 0.5);
                        int moveY = (int) (event.getY() - startRingImageY + 0.5);
                        if (moveX != 0 || moveY != 0) {
                            int parentWidth = rootView.getWidth();
                            int parentHeight = rootView.getHeight();
                            int viewWidth = v.getWidth();
                            int viewHeight = v.getHeight();
                            LayoutParams lp = (LayoutParams) v.getLayoutParams();
                            // the first drag starts from the right edge
                            if (!movedView) {
                                movedView = true;
                                lp.leftMargin = parentWidth - viewWidth;
                            }
                            lp.leftMargin += moveX;
                            if (lp.leftMargin < 0) {
                                lp.leftMargin = 0;
                            } else if (lp.leftMargin > parentWidth - viewWidth) {
                                lp.leftMargin = parentWidth - viewWidth;
                            }
                            lp.rightMargin = parentWidth - viewWidth - lp.leftMargin;
                            lp.topMargin += moveY;
                            if (lp.topMargin < 0) {
                                lp.topMargin = 0;
                            } else if (lp.topMargin > parentHeight - viewHeight) {
                                lp.topMargin = parentHeight - viewHeight;
                            }
                            lp.bottomMargin = parentHeight - viewHeight - lp.topMargin;
                            rewardImage.setLayoutParams(lp);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        int upOffsetX = (int) (event.getX() - startRingImageX);
                        int upOffsetY = (int) (event.getY() - startRingImageY);
                        if (Math.abs(upOffsetX) <= CLICK_SLOP && Math.abs(upOffsetY) <= CLICK_SLOP) {
                            v.performClick();
                        }
                        break;
                }
                return true;
            }
        });

        rewardAnim = (AnimationDrawable) rewardImage.getBackground();
        rewardAnim.start();

        smallImage = (ImageView) findViewById(R.id.small_iv);
        smallImage.setOnClickListener(this);
        smallImage.setOnTouchListener(new View.OnTouchListener() {
            float startRingImageX;
            float startRingImageY;
            int CLICK_SLOP;

            {
                CLICK_SLOP = CommonUtil.dpToPx(getApplicationContext(), 1.0F);
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startRingImageX = event.getX();
                        startRingImageY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int moveX = (int) (event.getX() - startRingImageX + 0.5);
                        int moveY = (int) (event.getY() - startRingImageY + 0.5);
                        if (moveX != 0 || moveY != 0) {
                            int parentWidth = rootView.getWidth();
                            int parentHeight = rootView.getHeight();
                            int viewWidth = v.getWidth();
                            int viewHeight = v.getHeight();
                            LayoutParams lp = (LayoutParams) v.getLayoutParams();
                            lp.leftMargin += moveX;
                            if (lp.leftMargin < 0) {
                                lp.leftMargin = 0;
                            } else if (lp.leftMargin > parentWidth - viewWidth) {
                                lp.leftMargin = parentWidth - viewWidth;
                            }
                            lp.rightMargin = parentWidth - viewWidth - lp.leftMargin;
                            lp.topMargin += moveY;
                            if (lp.topMargin < 0) {
                                lp.topMargin = 0;
                            } else if (lp.topMargin > parentHeight - viewHeight) {
                                lp.topMargin = parentHeight - viewHeight;
                            }
                            lp.bottomMargin = parentHeight - viewHeight - lp.topMargin;
                            smallImage.setLayoutParams(lp);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        int upOffsetX = (int) (event.getX() - startRingImageX);
                        int upOffsetY = (int) (event.getY() - startRingImageY);
                        if (Math.abs(upOffsetX) <= CLICK_SLOP && Math.abs(upOffsetY) <= CLICK_SLOP) {
                            v.performClick();
                        }
                        break;
                }
                return true;
            }
        });

        smallImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                smallImage.setVisibility(CommonUtil.isEmpty(HongbaoSettings.getInstance(getApplicationContext()).getLotteryUrl()) ? View.GONE : View.VISIBLE);
            }
        }, 1000);

        smallImage.startAnimation(AnimationUtils.loadAnimation(this, R.anim.scale));

        babyImage = (ImageView) findViewById(R.id.baby_iv);
        babyImage.setOnClickListener(this);
        babyImage.setOnTouchListener(new View.OnTouchListener() {
            float startRingImageX;
            float startRingImageY;
            int CLICK_SLOP;

            {
                CLICK_SLOP = CommonUtil.dpToPx(getApplicationContext(), 1.0F);
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startRingImageX = event.getX();
                        startRingImageY = event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        int moveX = (int) (event.getX() - startRingImageX + 0.5);
                        int moveY = (int) (event.getY() - startRingImageY + 0.5);
                        if (moveX != 0 || moveY != 0) {
                            // 更新浮动图标位置参数
                            int parentWidth = rootView.getWidth();
                            int parentHeight = rootView.getHeight();
                            int viewWidth = v.getWidth();
                            int viewHeight = v.getHeight();
                            LayoutParams lp = (LayoutParams) v.getLayoutParams();
                            lp.leftMargin += moveX;
                            if (lp.leftMargin < 0) {
                                lp.leftMargin = 0;
                            } else if (lp.leftMargin > parentWidth - viewWidth) {
                                lp.leftMargin = parentWidth - viewWidth;
                            }
                            lp.rightMargin = parentWidth - viewWidth - lp.leftMargin;
                            lp.topMargin += moveY;
                            if (lp.topMargin < 0) {
                                lp.topMargin = 0;
                            } else if (lp.topMargin > parentHeight - viewHeight) {
                                lp.topMargin = parentHeight - viewHeight;
                            }
                            lp.bottomMargin = parentHeight - viewHeight - lp.topMargin;
                            babyImage.setLayoutParams(lp);
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        int upOffsetX = (int) (event.getX() - startRingImageX);
                        int upOffsetY = (int) (event.getY() - startRingImageY);
                        if (Math.abs(upOffsetX) <= CLICK_SLOP && Math.abs(upOffsetY) <= CLICK_SLOP) {
                            v.performClick();
                        }
                        break;
                }
                return true;
            }
        });

        babyAnim = (AnimationDrawable) babyImage.getBackground();
        babyAnim.start();

        closeImage = (ImageView) findViewById(R.id.close_iv);
        closeImage.setOnClickListener(this);

        contactText = (TextView) findViewById(R.id.contact_tv);
        contactText.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        contactText.setOnClickListener(this);

        TextView userIdText = (TextView) findViewById(R.id.userid_tv);
        int id = (int) PrefsUtil.getDefaultPref(this, "userid", 0);
        if (id == 0) {
            String time = System.currentTimeMillis() + "";
            int timeDigits = Integer.parseInt(time.substring(time.length() - 6));
            id = timeDigits + 1010000000 + new Random().nextInt(1000000);
            PrefsUtil.putDefaultPref(this, "userid", id, 0);
        }
        userIdText.setText("用户ID：" + id);

        hornText = (TextView) findViewById(R.id.horn_tv);
        hornText.setOnClickListener(this);

        initHint();
    }

    private String getHornText() {
        Random random = new Random();
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            int secondsAgo = random.nextInt(5) + 1;
            String time = System.currentTimeMillis() + "";
            int timeDigits = Integer.parseInt(time.substring(time.length() - 6));
            int id = timeDigits + 1010000000 + random.nextInt(1000000);
            String feature = featureNames[random.nextInt(featureNames.length)];
            float money = (random.nextInt(19000) + 1000) / 100.0f;
            stringBuilder.append("    ").append(secondsAgo).append("秒前用户").append(id)
                    .append("开通了").append(feature).append("，抢到了").append(money).append("元");
        }
        return stringBuilder.toString();
    }

    @Override
    public void onEnabledChanged(boolean isEnabled) {
        shareOnResume = isEnabled;
        setDorvoDexEnabled(isEnabled);
    }

    @Override
    public void onRunningChanged(boolean isRunning) {
        updateRunningState(isRunning);
    }

    @Override
    public void onClick(View v) {

        if (!QhbApplication.analyticsStarted) {
            QhbApplication.analyticsStarted = true;
            Analytics.init();
        }

        int id = v.getId();
        if (id == R.id.iv_home_qiang || id == R.id.open_btn) {
            if (HongbaoSettings.getInstance(this).isServiceEnabled()) {
                sendBroadcast(new Intent(HongbaoSettings.getInstance(this).isOpenQhb() ?
                        "com.qhb.service.QhbReceiver.ACTION_QHB_CLOSE" : "com.qhb.service.QhbReceiver.ACTION_QHB_OPEN"));
            } else {
                try {//跳转到辅助服务
                    startActivity(new Intent("android.settings.ACCESSIBILITY_SETTINGS"));
                    stateImage.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(getApplicationContext(), HintActivity.class));
                        }
                    }, 500);
                }catch (ActivityNotFoundException e){
                    e.printStackTrace();
                    Toast.makeText(this,"您的手机无法自动跳转到辅助服务设置界面,请手动前往设置！",Toast.LENGTH_SHORT).show();
                }
            }
        } else if (id == R.id.more_lin) {
            Analytics.trackEvent("点击", "更多VIP");
            startActivity(new Intent(this, SettingActivity.class));

        } else if (id == R.id.horn_tv) {
            Analytics.trackEvent("点击", "主页喇叭");
            startActivity(new Intent(this, SettingActivity.class));

        } else if (id == R.id.share_lin) {
            if (HongbaoSettings.getInstance(this).isFeatureEnabledByKey("tail")) {
                startActivity(new Intent(this, SettingActivity.class));
            } else {
                Analytics.trackEvent("点击", "主页-尾号控制");
                VipInfo item = new VipInfo();
                item.setKey("tail");
                item.setName("尾号控制专区");
                item.setCurrPrice(HongbaoSettings.getInstance(this).findFeatureByKey("tail").getCurrPrice());
                applyMatchingItem(item, item.getKey());
                new MainPayDialog(this, item).show();
            }

        } else if (id == R.id.help_btn) {
            Analytics.trackEvent("点击", "红包帮助");
            startActivity(new Intent(this, HelpActivity.class));

        } else if (id == R.id.record_btn) {
            if (recordButton.getText().equals("红包记录")) {
                Analytics.trackEvent("点击", "红包记录");
                startActivity(new Intent(this, RecordActivity.class));
            } else {
                Analytics.trackEvent("点击", "红包夺宝");
                startActivity(new Intent(this, WebViewActivity.class).putExtra("name", "红包夺宝").putExtra("url", HongbaoSettings.getInstance(this).getTreasureUrl()).putExtra("isExit", true).putExtra("isDownloadDialog", false));
            }
        } else if (id == R.id.contact_tv) {
            startActivity(new Intent(this, ContactActivity.class));

        } else if (id == R.id.best_lin) {
            if (HongbaoSettings.getInstance(this).isFeatureEnabledByKey("best")) {
                startActivity(new Intent(this, SettingActivity.class));
            } else {
                Analytics.trackEvent("点击", "主页-手气最佳");
                VipInfo item = new VipInfo();
                item.setKey("best");
                item.setName("手气最佳功能");
                item.setCurrPrice(HongbaoSettings.getInstance(this).findFeatureByKey("best").getCurrPrice());
                applyMatchingItem(item, item.getKey());
                new MainPayDialog(this, item).show();
            }
        } else if (id == R.id.svip_lin) {
            if (HongbaoSettings.getInstance(this).isFeatureEnabledByKey("svip")) {
                startActivity(new Intent(this, SettingActivity.class));
            } else {
                Analytics.trackEvent("点击", "主页-SVIP");
                VipInfo item = new VipInfo();
                item.setKey("svip");
                item.setName("SVIP功能");
                item.setCurrPrice(HongbaoSettings.getInstance(this).findFeatureByKey("svip").getCurrPrice());
                applyMatchingItem(item, item.getKey());
                new MainPayDialog(this, item).show();
            }
        } else if (id == R.id.mystery_lin) {
            if (HongbaoSettings.getInstance(this).isFeatureEnabledByKey("thunder")) {
                startActivity(new Intent(this, SettingActivity.class));
            } else {
                Analytics.trackEvent("点击", "主页-扫雷埋雷");
                VipInfo item = new VipInfo();
                item.setKey("thunder");
                item.setName("扫雷埋雷专区");
                item.setCurrPrice(HongbaoSettings.getInstance(this).findFeatureByKey("thunder").getCurrPrice());
                applyMatchingItem(item, item.getKey());
                new MainPayDialog(this, item).show();
            }
        } else if (id == R.id.min_lin) {
            if (HongbaoSettings.getInstance(this).isFeatureEnabledByKey("min")) {
                startActivity(new Intent(this, SettingActivity.class));
            } else {
                Analytics.trackEvent("点击", "主页-躲避小包");
                VipInfo item = new VipInfo();
                item.setKey("min");
                item.setName("躲避小包功能");
                item.setCurrPrice(HongbaoSettings.getInstance(this).findFeatureByKey("min").getCurrPrice());
                applyMatchingItem(item, item.getKey());
                new MainPayDialog(this, item).show();
            }
        } else if (id == R.id.speedup_lin) {
            if (HongbaoSettings.getInstance(this).isFeatureEnabledByKey("speedup")) {
                startActivity(new Intent(this, SettingActivity.class));
            } else {
                Analytics.trackEvent("点击", "主页-加速抢");
                VipInfo item = new VipInfo();
                item.setKey("speedup");
                item.setName("加速抢功能");
                item.setCurrPrice(HongbaoSettings.getInstance(this).findFeatureByKey("speedup").getCurrPrice());
                applyMatchingItem(item, item.getKey());
                new MainPayDialog(this, item).show();
            }
        } else if (id == R.id.big_lin) {
            if (HongbaoSettings.getInstance(this).isFeatureEnabledByKey("big")) {
                startActivity(new Intent(this, SettingActivity.class));
            } else {
                Analytics.trackEvent("点击", "主页-抢大包");
                VipInfo item = new VipInfo();
                item.setKey("big");
                item.setName("抢大包功能");
                item.setCurrPrice(HongbaoSettings.getInstance(this).findFeatureByKey("big").getCurrPrice());
                applyMatchingItem(item, item.getKey());
                new MainPayDialog(this, item).show();
            }
        } else if (id == R.id.reward_iv) {
            Analytics.trackEvent("点击", "打赏");
            new RewardDialog(this).show();

        } else if (id == R.id.small_iv) {
            Analytics.trackEvent("点击", "主页-彩票");
            new LotteryDialog(this).show();

        } else if (id == R.id.baby_iv) {
            Analytics.trackEvent("点击", "抓娃娃");
            startActivity(new Intent(this, WebViewActivity.class).putExtra("name", "抓娃娃").putExtra("url", HongbaoSettings.getInstance(this).getClawUrl()).putExtra("isExit", true).putExtra("isDownloadDialog", false));

        } else if (id == R.id.close_iv) {
            if (!floatersHidden) {
                floatersHidden = true;
                smallImage.setVisibility(View.GONE);
                closeImage.setVisibility(View.GONE);
            } else {
                floatersHidden = false;
            }
        } else if (id == R.id.hint_ok_iv) {
            PrefsUtil.putDefaultPref(this, "isHint", true, 2);
            hintLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        JoinQ.Dialog(this);
        super.onCreate(savedInstanceState);
        rootView = LayoutInflater.from(this).inflate(R.layout.activity_main2, null);
        setContentView(rootView);
        Analytics.init();
        ViewHelper.attach(this);
        bannerView = new ViewHelper.GroupToggler((ViewGroup) findViewById(R.id.banner_lin));
        if (!NotificationHelper.isReady()) {
            sendBroadcast(new Intent("com.qhb.service.QhbReceiver.ACTION_QHB_NOTIFY"));
        }
        QhbReceiver.addListener(this);
        UpdateManager.start(this);
        initViews();

        try {
            PackageInfo weChatInfo = getPackageManager().getPackageInfo("com.tencent.mm", 0);
            HongbaoSettings.getInstance(this).setWxVersionCode(weChatInfo.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        QhbReceiver.removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        bannerView.setEnabled(!HongbaoSettings.getInstance(this).isAdFree());
        hbCountText.setText("" + HongbaoSettings.getInstance(this).getHbCount());
        hbMoneyText.setText("" + (HongbaoSettings.getInstance(this).getHbMoney() / 100.0f));
        rewardImage.setVisibility(HongbaoSettings.getInstance(this).isRewardVisible() ? View.VISIBLE : View.GONE);
        hornText.setText(getHornText());
        recordButton.setText(CommonUtil.isEmpty(HongbaoSettings.getInstance(this).getTreasureUrl()) ? "红包记录" : "红包夺宝");
        if (shareOnResume) {
            shareOnResume = false;
            startActivity(new Intent(this, ShareSelectActivity.class).putExtra("isService", true).putExtra("title", getString(R.string.app_name)).putExtra("des", "抢你所想，抢你所要！\n绝不错过每一个红包！"));
        }

        smallImage.setVisibility(CommonUtil.isEmpty(HongbaoSettings.getInstance(this).getLotteryUrl()) ? View.GONE : View.VISIBLE);
        babyImage.setVisibility(CommonUtil.isEmpty(HongbaoSettings.getInstance(this).getClawUrl()) ? View.GONE : View.VISIBLE);

        setDorvoDexEnabled(HongbaoSettings.getInstance(this).isServiceEnabled());
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
