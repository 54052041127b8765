/*
 * Hosts the message centre screen: three MsgFragment pages in a ViewPager, a header of three tab
 * labels that jump to a page when tapped, and a cursor view under the labels that slides as pages
 * scroll. onCreate wires the labels, measures the screen for the cursor and builds the pager, but
 * the cursor only gets its width in the first onWindowFocusChanged. The more button opens a bottom
 * dialog whose buttons route back into the same onClick. From there the user can post mark-read or
 * delete requests with message_id 0. Both requests broadcast refresh_msg_list on success so
 * listening lists reload.
 */
package com.renvovel.knarfytrebil.player.my;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.module.PostModule;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyMsgActivity extends BaseActivity implements View.OnClickListener {

    private ViewPager mPager;//页卡内容
    private List<Fragment> fragmentList;// Tab页面列表
    private View cursor;// 动画图片
    /**
     * Cursor width, one third of screenW; stays 0 until the first onWindowFocusChanged sets it.
     */
    private int bmpW;// 动画图片宽度
    private TextView tvWhole, tvSys,tvDeal;// 页卡头标
    /**
     * Screen width in pixels minus Dp2Px(32), the span the three tabs share; set in initCursor.
     */
    private int screenW;
    /**
     * Full screen width in pixels, used by tabMove to turn a page's pixel scroll offset into a
     * fraction.
     */
    private int wholeWidth;
    /**
     * The cursor's own RelativeLayout params, changed in place and reapplied whenever its margin
     * or width changes.
     */
    private RelativeLayout.LayoutParams layoutParams;
    private Context mContext;
    /**
     * Current bottom dialog; set by showDialog and nulled once any of its buttons dismisses it.
     */
    private Dialog dialog;

    /**
     * Guards the one-time cursor sizing in onWindowFocusChanged, which fires again on later focus
     * changes such as a dialog opening.
     */
    private boolean isFirst = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mymsg);
        findViewById(R.id.backImage).setOnClickListener(this);
        findViewById(R.id.iv_more).setOnClickListener(this);
        initTextView();
        initCursor();
        initViewPager();
        // Context handed to the analytics calls in onResume and onPause, which run after onCreate
        // returns.
        mContext = this;
    }
    @Override
    public void onResume() {
        // Resets the stored unread count to 0 each time the screen comes to the front, before the
        // base class resumes.
        FileUtils.setShareString("unread","0");
        super.onResume();
        MobclickAgent.onResume(mContext);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(mContext);
    }

    /**
     * 初始化头标
     */
    public void initTextView() {

        tvWhole = (TextView) findViewById(R.id.tv_whole);
        tvDeal = (TextView) findViewById(R.id.tv_deal);
        tvSys = (TextView) findViewById(R.id.tv_sys);

        // Indices match the pager order in initViewPager: pages 0, 1 and 2 hold fragments built
        // with type 0, 2 and 1.
        tvWhole.setOnClickListener(new MyClickListener(0));
        tvDeal.setOnClickListener(new MyClickListener(1));
        tvSys.setOnClickListener(new MyClickListener(2));
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backImage:
                finish();
                break;
            case R.id.iv_more:
                showDialog();
                break;
            // The cases from here on are the dialog's buttons, wired to this same listener in
            // showDialog; each dismisses the dialog first and nulls the field.
            case R.id.btn_mark_read:
                if (dialog !=null&&dialog.isShowing()){
                    dialog.dismiss();
                    dialog = null;
                }
                markRead();
                break;
            case R.id.btn_clear:
                if (dialog !=null&&dialog.isShowing()){
                    dialog.dismiss();
                    dialog = null;
                }
                clearAllMsg();
                break;
            case R.id.btn_cancel:
                if (dialog !=null&&dialog.isShowing()){
                    dialog.dismiss();
                    dialog = null;
                }
                break;
        }
    }

    /**
     * Posts to the mark-read endpoint with the stored token; only a data value of "1" counts as
     * success, which toasts and broadcasts refresh_msg_list, and anything else shows the failure
     * toast.
     */
    private void markRead(){
        String url = "https://api.example/v1/usercenter/mark-read?access-token="+FileUtils.getShareString("token");
        Map<String, String> data = new HashMap<>();
        data.put("message_id", "0");//全部已读
        HttpUtil.http(url, data, new ResHandler<PostModule>() {
            @Override
            public void success(PostModule data) {
                if ("1".equals(data.getData())){
                    ViewUtils.showMiddleToast("标记成功");
                    sendBroadcast(new Intent("refresh_msg_list"));
                }else {
                    ViewUtils.showMiddleToast("标记失败");
                }
            }
        });
    }

    /**
     * Same flow as markRead against the delete endpoint: message_id 0 is posted, and a "1" reply
     * toasts and triggers the refresh broadcast.
     */
    private void clearAllMsg(){
        String url = "https://api.example/v1/usercenter/delete-message?access-token="+FileUtils.getShareString("token");
        Map<String, String> data = new HashMap<>();
        data.put("message_id", "0");//全部删除
        HttpUtil.http(url, data, new ResHandler<PostModule>() {
            @Override
            public void success(PostModule data) {
                if ("1".equals(data.getData())){
                    ViewUtils.showMiddleToast("消息清空成功");
                    sendBroadcast(new Intent("refresh_msg_list"));
                }else {
                    ViewUtils.showMiddleToast("消息清空失败");
                }
            }
        });
    }

    /**
     * Builds a fresh dialog on each call from msg_choose_dialog, with full width, wrap height and
     * a y offset equal to the display height so it sits toward the bottom; touching outside
     * cancels it.
     */
    private void showDialog(){
        View view = getLayoutInflater().inflate(R.layout.msg_choose_dialog,null);
        dialog = new Dialog(this,R.style.CustomDialog);
        dialog.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.findViewById(R.id.btn_mark_read).setOnClickListener(this);
        view.findViewById(R.id.btn_clear).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        Window window = dialog.getWindow();
        window.setWindowAnimations(R.style.main_menu_animstyle);
        WindowManager.LayoutParams wl = window.getAttributes();
        wl.x = 0;
        wl.y = getWindowManager().getDefaultDisplay().getHeight();
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        dialog.onWindowAttributesChanged(wl);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * 初始化动画
     */
    public void initCursor() {
        cursor = findViewById(R.id.cursor);
        layoutParams = (RelativeLayout.LayoutParams) cursor.getLayoutParams();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        wholeWidth = dm.widthPixels;//屏宽度
        // Example: a 1080 px screen with Dp2Px(32) returning 96 gives screenW 984, so each tab's
        // cursor later becomes 328 px wide.
        screenW = dm.widthPixels - ViewUtils.Dp2Px(32);
    }
    /**
     * 初始化ViewPager
     */
    public void initViewPager() {
        mPager = (ViewPager) findViewById(R.id.viewpager);
        fragmentList = new ArrayList<>();

        // The bundle variable names do not match the tab labels; what matters is the type each
        // MsgFragment receives.
        Bundle bundleBorrow = new Bundle();
        bundleBorrow.putInt("type", 0);
        Bundle bundleInvest = new Bundle();
        bundleInvest.putInt("type", 2);
        Bundle bundleTransfer = new Bundle();
        bundleTransfer.putInt("type", 1);

        MsgFragment fragmentBorrow = new MsgFragment();
        fragmentBorrow.setArguments(bundleBorrow);
        MsgFragment fragmentInvest = new MsgFragment();
        fragmentInvest.setArguments(bundleInvest);
        MsgFragment fragmentTransfer = new MsgFragment();
        fragmentTransfer.setArguments(bundleTransfer);


        fragmentList.add(fragmentBorrow);
        fragmentList.add(fragmentInvest);
        fragmentList.add(fragmentTransfer);

        //给ViewPager设置适配器
        mPager.setAdapter(new MyFragmentPagerAdapter(getSupportFragmentManager()));
        // A limit of 2 with three pages keeps every page's fragment alive, so switching tabs does
        // not rebuild any of them.
        mPager.setOffscreenPageLimit(2);
        mPager.setCurrentItem(0);//设置当前显示标签页为第一界面
        mPager.setOnPageChangeListener(new MyOnPageChangeListener());//页面change事件监听
    }
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs once: sets the cursor to bmpW wide and puts it at a Dp2Px(16) left margin, the
        // start of the first tab.
        if (isFirst) {
            isFirst = false;
            bmpW = screenW / 3;
            layoutParams.leftMargin = ViewUtils.Dp2Px(16);//设置游标的起始位置
            //设置游标宽度
            layoutParams.width = bmpW;
            cursor.setLayoutParams(layoutParams);
        }
    }


    // FragmentPagerAdapter
    class MyFragmentPagerAdapter extends FragmentPagerAdapter {
        public MyFragmentPagerAdapter(FragmentManager fm) {
            super(fm);
        }
        @Override
        public Fragment getItem(int position) {
            // Pages come straight from fragmentList, so its order defines the tab order.
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }
    }
    // 头标点击监听
    public class MyClickListener implements View.OnClickListener {
        /**
         * Page index this label jumps to; setCurrentItem then fires onPageSelected, which
         * recolours the labels.
         */
        private int index = 0;
        public MyClickListener(int i) {
            index = i;
        }

        @Override
        public void onClick(View v) {
            mPager.setCurrentItem(index);
        }
    }

    // 页卡切换监听
    public class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        private int one = screenW / 3;// 页卡1 -> 页卡2偏移量
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            tabMove(position, positionOffsetPixels);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

        @Override
        public void onPageSelected(int position) {
            tabChange(position);
        }

        /**
         * Margin = bmpW * position + Dp2Px(16) + (offset pixels / wholeWidth) * bmpW. Example with
         * bmpW 328, Dp2Px(16) 48 and a 1080 px screen: page 1 scrolled 540 px toward page 2 gives
         * 328 + 48 + 164 = 540.
         */
        private void tabMove(int position, int positionOffsetPixels) {
            int moveI = (int) (bmpW * position + ViewUtils.Dp2Px(16) + ((double) positionOffsetPixels / wholeWidth) * bmpW);
            layoutParams.leftMargin = moveI;
            cursor.setLayoutParams(layoutParams);
        }

        /**
         * Highlights the selected label orange and greys the other two; positions outside 0 to 2
         * change nothing.
         */
        private void tabChange(int position) {
            if (position == 0) {
                tvWhole.setTextColor(Color.parseColor("#ffad4c"));
                tvDeal.setTextColor(Color.parseColor("#787878"));
                tvSys.setTextColor(Color.parseColor("#787878"));
            }
            else if (position == 1) {
                tvDeal.setTextColor(Color.parseColor("#ffad4c"));
                tvWhole.setTextColor(Color.parseColor("#787878"));
                tvSys.setTextColor(Color.parseColor("#787878"));
            }else if (position == 2) {
                tvSys.setTextColor(Color.parseColor("#ffad4c"));
                tvWhole.setTextColor(Color.parseColor("#787878"));
                tvDeal.setTextColor(Color.parseColor("#787878"));
            }
        }

    }
}
