/*
 * Shows a three-page onboarding pager whose images depend on the "roleChoose" intent extra: "2"
 * picks the student set, anything else the parent set. The first pages are plain ImageViews and
 * the last is an inflated layout with a start button. That button, or a left swipe longer than a
 * third of the screen width on the last page, calls jump2Main, which sets goGuid to 0, opens
 * TelluMainActivity and finishes. Indicator dots follow onPageSelected and are hidden on the last
 * page, and the back key is ignored.
 */
package com.renvovel.knarfytrebil.player;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.renvovel.knarfytrebil.player.my.BDLocationActivity;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class PageGuideActivity extends BDLocationActivity implements ViewPager.OnPageChangeListener {

    private ViewPager viewPager = null;
    private List<View> views = new ArrayList<>();
    private LinearLayout mPointPageGuideLl = null;
    private int oldPosition = 0;
    /**
     * Sets the page count, the dot count and the last-page index used by every method, so initData
     * must fill it before any pager callback runs.
     */
    private int[] imageIds;

    private RelativeLayout.LayoutParams mParams;
    private View mThirdPageView;
    private ImageView mImgPageGuideThirdPageIv;
    private Button mStartPageGuideThirdPageBtn;
    private Context mContext;
    private final String mPageName = "PageGuideActivity";
    // 手指按下时的横坐标
    private float downX = 0.0F;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        init();
    }

    /**
     * initView must run first, because initData writes to the button and the third-page view that
     * it inflates.
     */
    private void init() {
        initView();
        initData();
    }

    private void initView() {
        setContentView(R.layout.activity_page_guide);
        viewPager = (ViewPager) findViewById(R.id.viewPager);
        mPointPageGuideLl = (LinearLayout) findViewById(R.id.mPointPageGuideLl);

        // Inflated with the pager as parent but not attached; MyAdapter adds it when the last page
        // is instantiated.
        mThirdPageView = LayoutInflater.from(PageGuideActivity.this).inflate(R.layout.layout_page_guide_third_page, viewPager, false);
        mImgPageGuideThirdPageIv = (ImageView) mThirdPageView.findViewById(R.id.mImgPageGuideThirdPageIv);
        mStartPageGuideThirdPageBtn = (Button) mThirdPageView.findViewById(R.id.mStartPageGuideThirdPageBtn);
        mParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mStartPageGuideThirdPageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jump2Main();
            }
        });
    }

    private void initData() {
        if (TextUtils.equals("2",getIntent().getStringExtra("roleChoose"))) {//学员
            mStartPageGuideThirdPageBtn.setTextColor(Color.parseColor("#5FA3DD"));
            imageIds = new int[]{
                    R.mipmap.img_guide_student_1,
                    R.mipmap.img_guide_student_2,
                    R.mipmap.img_guide_student_3
            };
        } else {//家长
            mStartPageGuideThirdPageBtn.setTextColor(Color.parseColor("#FFA689"));
            imageIds = new int[]{
                    R.mipmap.img_guide_parent_1,
                    R.mipmap.img_guide_parent_2,
                    R.mipmap.img_guide_parent_3
            };
        }
        ImageView imageView;

        for (int i = 0; i < imageIds.length; i++) {
            // The last image goes into the third-page layout's ImageView through setImageResource;
            // earlier ones become full-size ImageViews with the image as background.
            if (i == imageIds.length-1) {
                mImgPageGuideThirdPageIv.setImageResource(imageIds[i]);
                views.add(mThirdPageView);
            } else {
                imageView = new ImageView(this);
                imageView.setBackgroundResource(imageIds[i]);
                imageView.setLayoutParams(mParams);
                views.add(imageView);
            }
        }
        // Highlights the first dot directly, since the page-change listener is only added
        // afterwards.
        setPageGuidePoint(0);
        viewPager.setCurrentItem(0);// 设置当前的item
        viewPager.setAdapter(new MyAdapter());
        viewPager.addOnPageChangeListener(this);//监听页面改变
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reports this page and the session time to Umeng analytics; onPause ends both.
        MobclickAgent.onPageStart(mPageName); //统计页面
        MobclickAgent.onResume(mContext);          //统计时长
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd(mPageName);
        MobclickAgent.onPause(mContext);
    }

    /**
     * Serves the prebuilt views list: instantiateItem attaches the stored view and returns it as
     * the key, isViewFromObject compares by identity, and destroyItem detaches it, so each page
     * view is reused rather than recreated. saveState returns null, so no adapter state is kept.
     */
    private class MyAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {
            return null;
        }
    }

    @Override
    public void onPageScrolled(final int position, float positionOffset, int positionOffsetPixels) {
        // The touch listener is replaced on each scroll callback so it captures the latest
        // position; it returns false so the pager still handles the swipe itself.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch(event.getAction()) {
                    case MotionEvent.ACTION_DOWN :
                        downX = event.getX();
                        break;
                    case MotionEvent.ACTION_UP :
                        // With a 1080 px screen the limit is -360, so pressing at x=900 and
                        // lifting at x=400 on the last page (a change of -500) jumps to the main
                        // screen.
                        if (position == (imageIds.length -1)) {
                            if (event.getX() - downX < - ViewUtils.getScreenWidth() / 3) {
                                jump2Main();
                            }
                        }
                        break;
                }
                return false;
            }
        });
    }
    private void jump2Main() {
        // Writes goGuid as 0 before opening the main screen; finish() keeps the guide off the back
        // stack.
        FileUtils.setShareInt("goGuid", 0);
        startActivity(new Intent(this, TelluMainActivity.class));
        finish();
    }

    @Override
    public void onPageScrollStateChanged(int position) {
    }

    @Override
    public void onPageSelected(int position) {
        setPageGuidePoint(position);
    }

    public void setPageGuidePoint(int position) {
        // Expects mPointPageGuideLl to hold at least imageIds.length ImageView children, since
        // each index is fetched and cast; on the last page the whole row is hidden instead.
        if (position == (imageIds.length-1)) {
            mPointPageGuideLl.setVisibility(View.GONE);
        } else {
            mPointPageGuideLl.setVisibility(View.VISIBLE);
            for (int i = 0; i < imageIds.length; i++) {
                if (position == i) {
                    ((ImageView) mPointPageGuideLl.getChildAt(i)).setImageResource(R.mipmap.img_pageguide_point_check);
                } else {
                    ((ImageView) mPointPageGuideLl.getChildAt(i)).setImageResource(R.mipmap.img_pageguide_point_uncheck);
                }
            }
        }
    }

    /**
     * Left empty so the back key does nothing while the guide is shown.
     */
    @Override
    public void onBackPressed() {
    }
}
