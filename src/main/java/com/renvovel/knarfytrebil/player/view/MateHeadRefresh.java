/*
 * A RefreshHeader for SmartRefreshLayout, built in code as a row with a 20 dp spinner and a grey
 * 14 sp label. The layout calls onMoving while the header is pulled, onStartAnimator when
 * refreshing begins and onFinish when it ends. Between the last two, the refreshing flag keeps
 * pull messages from overwriting the refreshing text.
 */
package com.renvovel.knarfytrebil.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

/**
 * The app's pull-to-refresh header: a spinner and a line of text that follow the pull state
 * (pull, release, refreshing, done). Created for every SmartRefreshLayout by PlayApplication.
 */
public class MateHeadRefresh extends LinearLayout implements RefreshHeader {

    private static final String TEXT_PULL = "下拉刷新";
    private static final String TEXT_RELEASE = "释放立即刷新";
    private static final String TEXT_REFRESHING = "正在刷新...";
    private static final String TEXT_SUCCESS = "刷新完成";
    private static final String TEXT_FAILED = "刷新失败";

    /**
     * How long the result text stays after a refresh, in ms.
     */
    private static final int FINISH_DELAY = 300;

    private final ProgressBar progressView;
    private final TextView titleView;
    private boolean refreshing;

    public MateHeadRefresh(Context context) {
        this(context, null);
    }

    public MateHeadRefresh(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        // At least 60 dp tall, whatever the text and spinner need.
        setMinimumHeight(dp(60));

        progressView = new ProgressBar(context);
        // INVISIBLE rather than GONE keeps the spinner's space, so the label does not shift when
        // the spinner appears.
        progressView.setVisibility(INVISIBLE);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        titleView.setTextColor(0xff999999);
        titleView.setText(TEXT_PULL);

        int size = dp(20);
        addView(progressView, new LayoutParams(size, size));
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = dp(8);
        addView(titleView, lp);
    }

    @NonNull
    @Override
    public View getView() {
        // The header is its own view, and the layout uses this object as it is.
        return this;
    }

    @Override
    public void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight) {
        // The text changes only while the user drags. During refreshing or the spring back it is
        // left as it is.
        if (refreshing || !isDragging) {
            return;
        }
        // percent reaches 1 once the pull equals the header height, the point from which letting
        // go starts a refresh.
        titleView.setText(percent >= 1f ? TEXT_RELEASE : TEXT_PULL);
    }

    @Override
    public void onStartAnimator(@NonNull RefreshLayout layout, int height, int maxDragHeight) {
        refreshing = true;
        progressView.setVisibility(VISIBLE);
        titleView.setText(TEXT_REFRESHING);
    }

    @Override
    public int onFinish(@NonNull RefreshLayout layout, boolean success) {
        refreshing = false;
        progressView.setVisibility(INVISIBLE);
        titleView.setText(success ? TEXT_SUCCESS : TEXT_FAILED);
        // The layout waits this long before hiding the header, so the result text stays readable.
        return FINISH_DELAY;
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
