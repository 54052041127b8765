/*
 * Shows a short swipeable guide of three full-screen images, picked by the role stored under
 * FileUtils.getRoleChoose(), and then opens TelluMainActivity. initView inflates the screen and
 * the last-page layout with its start button. initData picks the image set, builds one view per
 * image and connects the ViewPager, its adapter and this page listener. The dot row tracks the
 * selected page and is hidden on the last page. That page is left by tapping its button or by a
 * long left swipe; both go through jump2Main, which also clears the "goGuid" flag that
 * SplashActivity reads.
 */
package com.renvovel.knarfytrebil.player.login;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.TelluMainActivity;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.ViewUtils;

import java.util.ArrayList;
import java.util.List;

public class PageGuideActivity extends BaseActivity implements ViewPager.OnPageChangeListener {
    private ViewPager viewPager;
    /**
     * Page views in display order, built once in initData; the adapter adds and removes these same
     * instances and never creates new ones.
     */
    private List<View> views = new ArrayList<>();
    private RelativeLayout.LayoutParams mParams;
    /**
     * Set in initData and never changed afterwards; its length is the page count and decides which
     * page is last.
     */
    private int[] imageIds;
    private Button mStartPageGuideThirdPageBtn;
    private ImageView mImgPageGuideThirdPageIv;
    private LinearLayout mPointPageGuideLl;
    private View mThirdPageView;
    /**
     * X position of the latest ACTION_DOWN on the pager, compared with the ACTION_UP position to
     * measure a swipe.
     */
    private float downX;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setWindowStatusBarColor(Color.TRANSPARENT);
        super.onCreate(savedInstanceState);

        init();
    }

    //初始化 视图
    private void init() {
        initView();
        initData();
    }

    private void initView() {
        setContentView(R.layout.activity_page_guide);

        viewPager = (ViewPager) findViewById(R.id.viewPager);
        mPointPageGuideLl = (LinearLayout) findViewById(R.id.mPointPageGuideLl);

        // Inflated with the pager as parent only so layout params are resolved; attachToRoot is
        // false because the adapter adds the view when the page is created.
        mThirdPageView = LayoutInflater.from(this).inflate(R.layout.layout_page_guide_third_page, viewPager, false);
        mImgPageGuideThirdPageIv = mThirdPageView.findViewById(R.id.mImgPageGuideThirdPageIv);
        mStartPageGuideThirdPageBtn = mThirdPageView.findViewById(R.id.mStartPageGuideThirdPageBtn);
        mParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        mStartPageGuideThirdPageBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                jump2Main();
            }
        });
    }

    private void initData() {

        //更换引导页
        if ("1".equals(FileUtils.getRoleChoose())) {
            // Role "1" gets the parent images and a different button colour; role "2" gets the
            // student images; any other value, including "3" or nothing stored, falls to the
            // common set.
            mStartPageGuideThirdPageBtn.setTextColor(Color.parseColor("#FFA689"));
            imageIds = new int[]{R.mipmap.img_guide_parent_1, R.mipmap.img_guide_parent_2, R.mipmap.img_guide_parent_3};
        } else if ("2".equals(FileUtils.getRoleChoose())) {
            mStartPageGuideThirdPageBtn.setTextColor(Color.parseColor("#5FA3DD"));
            imageIds = new int[]{R.mipmap.img_guide_student_1, R.mipmap.img_guide_student_2, R.mipmap.img_guide_student_3};
        } else {
            mStartPageGuideThirdPageBtn.setTextColor(Color.parseColor("#5FA3DD"));
            imageIds = new int[]{R.mipmap.img_guide_common_1, R.mipmap.img_guide_common_2, R.mipmap.img_guide_common_3};
        }

        // With three images, indices 0 and 1 become plain ImageViews and index 2 is shown in the
        // inflated last-page layout, so views always ends up the same length as imageIds.
        for (int i = 0; i < imageIds.length; i++) {
            if (i == imageIds.length - 1) {
                // The last image goes into the layout's own ImageView with setImageResource, while
                // earlier pages use it as a stretched background (FIT_XY).
                mImgPageGuideThirdPageIv.setImageResource(imageIds[i]);
                views.add(mThirdPageView);
            } else {
                ImageView imageView = new ImageView(this);
                imageView.setBackgroundResource(imageIds[i]);
                imageView.setLayoutParams(mParams);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                views.add(imageView);
            }
        }

        // Marks the first dot before the adapter is set, because onPageSelected is not called for
        // the starting page.
        setPageGuidePoint(0);
        viewPager.setCurrentItem(0);
        viewPager.setAdapter(new MyAdapter());
        viewPager.addOnPageChangeListener(this);
    }

    /**
     * Serves the prebuilt views by position; instantiateItem returns the view itself, so
     * isViewFromObject can compare by identity.
     */
    private class MyAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same instance that instantiateItem added, so the view can be added back
            // when the user scrolls to that page again.
            container.removeView(views.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        /**
         * No pager state is saved or restored; the pages are rebuilt from scratch in onCreate.
         */
        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
        }

        @Override
        public Parcelable saveState() {
            return null;
        }

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Each scroll callback replaces the touch listener with one that holds the latest scroll
        // position, which is the last index only while the last page is showing.
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = motionEvent.getX();
                        break;
                    case MotionEvent.ACTION_UP:
                        if (position == imageIds.length - 1) {
                            float upX = motionEvent.getX();
                            // The swipe must move left by more than a third of the screen width:
                            // on a 1080-pixel screen the limit is -360, so a drag from x=900 to
                            // x=400 (-500) opens the main screen.
                            if (upX - downX < -ViewUtils.getScreenWidth() / 3) {
                                jump2Main();
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Returning false lets the ViewPager still handle the touch for normal paging.
                return false;
            }
        });
    }

    /**
     * Resetting "goGuid" to 0 makes later launches without a token go straight to
     * TelluMainActivity instead of RoleChooseActivity; finish removes the guide from the back
     * stack.
     */
    private void jump2Main() {
        FileUtils.setShareInt("goGuid", 0);
        startActivity(new Intent(PageGuideActivity.this, TelluMainActivity.class));
        finish();
    }

    @Override
    public void onPageSelected(int position) {
        setPageGuidePoint(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Expects the dot row to hold at least imageIds.length ImageView children. The dot at index is
     * checked and all others unchecked; on the last page the row is hidden instead.
     */
    public void setPageGuidePoint(int index) {
        if (index == imageIds.length - 1) {
            mPointPageGuideLl.setVisibility(View.GONE);
        } else {
            mPointPageGuideLl.setVisibility(View.VISIBLE);
            for (int i = 0; i < imageIds.length; i++) {
                if (index == i) {
                    ((ImageView) mPointPageGuideLl.getChildAt(i)).setImageResource(R.mipmap.img_pageguide_point_check);
                } else {
                    ((ImageView) mPointPageGuideLl.getChildAt(i)).setImageResource(R.mipmap.img_pageguide_point_uncheck);
                }
            }
        }
    }

    /**
     * Back does nothing, so the guide can only be left through jump2Main.
     */
    @Override
    public void onBackPressed() {
    }
}
