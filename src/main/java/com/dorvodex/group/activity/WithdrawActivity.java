/*
 * Hosts two withdraw forms, ZfbActivity and WxActivity, as pages of a swipeable ViewPager with
 * matching TabLayout tabs. A LocalActivityManager starts each form as an embedded activity, and
 * that activity's decor view becomes a page. For this to work, the manager must receive
 * dispatchCreate before the pages are built and dispatchDestroy when this activity is destroyed.
 * The first time the user lands on the second page, a stored flag is set and WxQrActivity is
 * opened.
 */
package com.dorvodex.group.activity;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvodex.R;
import com.dorvodex.activity.BaseActivity;
import com.dorvodex.util.CommonUtil;
import com.dorvodex.util.PrefsUtil;

import java.util.ArrayList;
import java.util.List;

public class WithdrawActivity extends BaseActivity implements View.OnClickListener {


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back_iv) {
            finish();
        } else if (v.getId() == R.id.explain_tixian_tv) {
            Intent intent = new Intent(this, ExplainActivity.class);
            startActivity(intent);
        }
    }

    TextView explainTv;
    ViewPager viewPager = null;
    /**
     * Owns the embedded page activities; it is created in onCreate before initViewPager uses it.
     */
    LocalActivityManager activityManager;

    /**
     * The tag string identifies the embedded activity within the manager, and its window's decor
     * view is what the ViewPager shows.
     */
    private View startTabActivity(String tabClassName, Intent intent) {
        return activityManager.startActivity(tabClassName, intent).getDecorView();
    }

    private void initExplainView() {
        explainTv = (TextView) findViewById(R.id.explain_tixian_tv);
        explainTv.setOnClickListener(this);
    }

    private void initViewPager() {
        //取得ViewPage
        viewPager = (ViewPager) findViewById(R.id.viewpage);

        //建立View的ArrayList
        ArrayList<View> views = new ArrayList<View>();
        //将要分页显示的View装入数组中
        views.add(startTabActivity("zfb", new Intent(this, ZfbActivity.class)));
        // The add order sets the page indexes, 0 for zfb and 1 for wx, which getPageTitle and
        // onPageSelected both rely on.
        views.add(startTabActivity("wx", new Intent(this, WxActivity.class)));

        //实例化MyPagerAdapter并设定给ViewPager
        MyPagerAdapter pagerAdapter = new MyPagerAdapter(views);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        // A 10 dp gap between pages, converted to pixels.
        viewPager.setPageMargin(CommonUtil.dpToPx(this, 10));
        viewPager.addOnPageChangeListener(new MyOnPageChangeListener());
        TabLayout tabLayout = (TabLayout) findViewById(R.id.title_tl);
        // Tabs are built from the adapter's page titles, so this call has to come after
        // setAdapter.
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw);
        // The true argument selects the manager's single-activity mode.
        activityManager = new LocalActivityManager(this, true);
        // Must run before any startActivity on the manager, which is why it comes before
        // initViewPager.
        activityManager.dispatchCreate(savedInstanceState);
        findViewById(R.id.back_iv).setOnClickListener(this);
        initExplainView();
        initViewPager();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing tells the manager whether the embedded activities are ending for good or
        // only being recreated.
        activityManager.dispatchDestroy(isFinishing());
    }

    //ViewPager适配器
    public class MyPagerAdapter extends PagerAdapter {
        /**
         * The constructor replaces this initial list with the views passed in. Pages stay alive in
         * the list and are only detached from the pager when destroyed.
         */
        List<View> pageViews = new ArrayList<View>();

        public MyPagerAdapter(ArrayList<View> views) {
            this.pageViews = views;
        }

        @Override
        public int getCount() {
            return pageViews.size();

        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A plain identity test is enough because instantiateItem returns the page view itself
            // as the page key.
            return view == object;
        }

        //移除页面
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ((ViewPager) container).removeView(pageViews.get(position));
        }

        @Override
        public Object instantiateItem(View container, int position) {
            ((ViewPager) container).addView(pageViews.get(position));
            // The same view object is added back whenever a page is re-created. This works because
            // destroyItem only removed it from the pager and never discarded it.
            return pageViews.get(position);
        }

        @Override
        public void finishUpdate(View container) {

        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {
            // The adapter saves no state, so restoreState has nothing to read.
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            CharSequence title;
            switch (position) {
                case 0:
                    title = "支付宝";
                    break;
                case 1:
                    title = "微信";
                    break;
                default:
                    // Any position beyond the two pages falls back to PagerAdapter's default
                    // title, which is null.
                    title = super.getPageTitle(position);
            }
            return title;
        }

    }



    //页卡切换监听
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {


        @Override
        public void onPageScrollStateChanged(int state) {
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        //首次切到微信页时打开WxQrActivity
        @Override
        public void onPageSelected(int position) {

            // Only page 1, the wx page, triggers an action; selecting page 0 does nothing.
            switch (position) {
                case 1:
                    // The flag is written before WxQrActivity starts, so later selections of page
                    // 1 skip this branch once the flag reads true.
                    if (!(boolean) PrefsUtil.getDefaultPref(WithdrawActivity.this, "isFirstWxQrcode", 2)) {
                        PrefsUtil.putDefaultPref(WithdrawActivity.this, "isFirstWxQrcode", true, 2);
                        Intent intent = new Intent(WithdrawActivity.this, WxQrActivity.class);
                        startActivity(intent);
                    }

                    break;

            }
        }

    }
}
