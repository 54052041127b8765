// Small working replacement for SmartRefreshLayout's ClassicsFooter (pull-to-refresh layout): the plain
// load-more footer, an arrow or spinner beside a line of text that follows the pull state.
package com.scwang.smartrefresh.layout.footer;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

public class ClassicsFooter extends LinearLayout implements RefreshFooter {

    private static final String TEXT_PULL = "上拉加载更多";
    private static final String TEXT_RELEASE = "释放立即加载";
    private static final String TEXT_LOADING = "正在加载...";
    private static final String TEXT_NO_MORE = "没有更多数据了";

    private final ImageView arrowView;
    private final ProgressBar progressView;
    private final TextView titleView;
    private boolean noMoreData;

    public ClassicsFooter(Context context) {
        this(context, null);
    }

    public ClassicsFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        setMinimumHeight(dp(60));

        arrowView = new ImageView(context);
        // The arrow is the platform's arrow icon and the spinner a plain ProgressBar, not the
        // library's own drawn arrow and progress drawables.
        arrowView.setImageResource(android.R.drawable.arrow_up_float);
        progressView = new ProgressBar(context);
        progressView.setVisibility(GONE);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        titleView.setTextColor(0xff666666);
        titleView.setText(TEXT_PULL);

        int size = dp(20);
        addView(arrowView, new LayoutParams(size, size));
        addView(progressView, new LayoutParams(size, size));
        LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        lp.leftMargin = dp(10);
        addView(titleView, lp);
    }

    /** Sets the arrow (and spinner) size in dp. */
    public ClassicsFooter setDrawableArrowSize(float dp) {
        int size = dp(dp);
        arrowView.getLayoutParams().width = size;
        arrowView.getLayoutParams().height = size;
        progressView.getLayoutParams().width = size;
        progressView.getLayoutParams().height = size;
        arrowView.requestLayout();
        progressView.requestLayout();
        return this;
    }

    @NonNull
    @Override
    public View getView() {
        return this;
    }

    @Override
    public void onMoving(boolean isDragging, float percent, int offset, int height, int maxDragHeight) {
        if (noMoreData || progressView.getVisibility() == VISIBLE) {
            return;
        }
        // Past the trigger point the arrow turns over and the text says "release".
        boolean release = percent >= 1f;
        arrowView.setRotation(release ? 180f : 0f);
        titleView.setText(release ? TEXT_RELEASE : TEXT_PULL);
    }

    @Override
    public void onStartAnimator(@NonNull RefreshLayout layout, int height, int maxDragHeight) {
        if (noMoreData) {
            return;
        }
        arrowView.setVisibility(GONE);
        progressView.setVisibility(VISIBLE);
        titleView.setText(TEXT_LOADING);
    }

    @Override
    public int onFinish(@NonNull RefreshLayout layout, boolean success) {
        // Always returns 0, so the footer hides at once and never shows a finished or failed text,
        // unlike the library's ClassicsFooter, which shows such a text and keeps it visible for a
        // short time before hiding.
        progressView.setVisibility(GONE);
        if (!noMoreData) {
            arrowView.setVisibility(VISIBLE);
            arrowView.setRotation(0f);
            titleView.setText(TEXT_PULL);
        }
        return 0;
    }

    @Override
    public void setNoMoreData(boolean noMoreData) {
        this.noMoreData = noMoreData;
        progressView.setVisibility(GONE);
        arrowView.setVisibility(noMoreData ? GONE : VISIBLE);
        arrowView.setRotation(0f);
        titleView.setText(noMoreData ? TEXT_NO_MORE : TEXT_PULL);
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }
}
