// Small working replacement for the project's vendored pull-to-refresh library (PullToRefreshBase, a
// pull-to-refresh wrapper): holds one scrollable view; pulling it down at its top (or up at its end) past
// the indicator's height starts a refresh and calls the listener, onRefreshComplete() slides it back.
package com.renvovel.knarfytrebil.player.third3.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    /** Which pulls start a refresh. */
    public enum Mode {
        /**
         * These four are the only modes here; the library's Mode also has MANUAL_REFRESH_ONLY,
         * which shows the indicator for setRefreshing() but never starts a refresh from a pull.
         */
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH;

        boolean allowsStart() {
            return this == PULL_FROM_START || this == BOTH;
        }

        boolean allowsEnd() {
            return this == PULL_FROM_END || this == BOTH;
        }
    }

    /** Look of the indicators; this replacement draws one plain style. */
    public enum AnimationStyle {
        ROTATE
    }

    /** Called for a refresh from either end. */
    public interface OnRefreshListener<V extends View> {
        void onRefresh(PullToRefreshBase<V> refreshView);
    }

    /** Called with the end that was pulled. */
    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    private static final float DRAG_RATE = 0.5f;
    private static final int INDICATOR_DP = 60;
    private static final int ANIM_MS = 200;

    private final T refreshableView;
    private final Indicator headerIndicator;
    private final Indicator footerIndicator;
    private final int indicatorHeight;
    private final int touchSlop;

    private Mode mode = Mode.PULL_FROM_START;
    private OnRefreshListener<T> onRefreshListener;
    private OnRefreshListener2<T> onRefreshListener2;

    private boolean refreshing;
    /** 1 while pulling or refreshing from the start, -1 from the end, 0 otherwise. */
    private int pullSide;
    private boolean beingDragged;
    private float downX;
    private float downY;
    private float dragStartY;
    private ValueAnimator animator;

    public PullToRefreshBase(Context context) {
        this(context, (AttributeSet) null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        indicatorHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, INDICATOR_DP,
                getResources().getDisplayMetrics());

        // Header above the top edge and footer below the bottom edge; the view fills the rest and
        // pulling scrolls this layout so one of them comes into sight.
        headerIndicator = new Indicator(context, true);
        LayoutParams headerLp = new LayoutParams(LayoutParams.MATCH_PARENT, indicatorHeight);
        headerLp.topMargin = -indicatorHeight;
        addView(headerIndicator, headerLp);

        refreshableView = createRefreshableView(context, attrs);
        // The XML attributes went to the view itself (divider, columns, padding ...), so they
        // are not applied twice.
        setPadding(0, 0, 0, 0);
        refreshableView.setBackground(null);
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f));

        footerIndicator = new Indicator(context, false);
        LayoutParams footerLp = new LayoutParams(LayoutParams.MATCH_PARENT, indicatorHeight);
        footerLp.bottomMargin = -indicatorHeight;
        addView(footerIndicator, footerLp);
    }

    public PullToRefreshBase(Context context, Mode mode) {
        this(context, (AttributeSet) null);
        this.mode = mode;
    }

    public PullToRefreshBase(Context context, Mode mode, AnimationStyle animStyle) {
        // animStyle is ignored, and AnimationStyle here offers only ROTATE; in the library,
        // AnimationStyle also has FLIP, and this argument chooses how the indicators are drawn.
        this(context, mode);
    }

    /** Builds the wrapped view; attrs are the wrapper's XML attributes. */
    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /** True when the view shows its very top, so a pull-down can start. */
    protected abstract boolean isReadyForPullStart();

    /** True when the view shows its very end, so a pull-up can start. */
    protected abstract boolean isReadyForPullEnd();

    public final T getRefreshableView() {
        return refreshableView;
    }

    public final void setMode(Mode mode) {
        this.mode = mode;
    }

    public final void setOnRefreshListener(OnRefreshListener<T> listener) {
        onRefreshListener = listener;
        onRefreshListener2 = null;
    }

    public final void setOnRefreshListener(OnRefreshListener2<T> listener) {
        onRefreshListener2 = listener;
        onRefreshListener = null;
    }

    /** Accepted for callers: this replacement has no over-scroll pull, only the edge pull. */
    public final void setPullToRefreshOverScrollEnabled(boolean enabled) {
    }

    public final boolean isRefreshing() {
        return refreshing;
    }

    /** Shows the top indicator as refreshing and calls the listener, as a pull-down would. */
    public final void setRefreshing() {
        // Always refreshes from the start side (1), so the header indicator shows and
        // onPullDownToRefresh is called even when the mode allows only PULL_FROM_END; the library
        // refreshes on the side of its current mode.
        if (!refreshing) {
            startRefreshing(1);
        }
    }

    /** The refresh is done: the indicator slides out of sight. */
    public final void onRefreshComplete() {
        if (refreshing) {
            refreshing = false;
            animateScroll(0, this::resetIndicators);
        } else if (!beingDragged) {
            onReset();
        }
    }

    /** Puts everything back at once: no refresh, indicators hidden. */
    public void onReset() {
        if (animator != null) {
            animator.cancel();
        }
        refreshing = false;
        beingDragged = false;
        scrollTo(0, 0);
        resetIndicators();
    }

    private void resetIndicators() {
        pullSide = 0;
        headerIndicator.showPull();
        footerIndicator.showPull();
    }

    private void startRefreshing(int side) {
        if (animator != null) {
            animator.cancel();
        }
        refreshing = true;
        pullSide = side;
        Indicator indicator = side > 0 ? headerIndicator : footerIndicator;
        indicator.showRefreshing();
        animateScroll(side > 0 ? -indicatorHeight : indicatorHeight, null);
        if (onRefreshListener != null) {
            onRefreshListener.onRefresh(this);
        } else if (onRefreshListener2 != null) {
            if (side > 0) {
                onRefreshListener2.onPullDownToRefresh(this);
            } else {
                onRefreshListener2.onPullUpToRefresh(this);
            }
        }
    }

    // ---- touch ----

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mode == Mode.DISABLED || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                beingDragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!beingDragged) {
                    tryStartDrag(ev);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                beingDragged = false;
                break;
        }
        return beingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled() || mode == Mode.DISABLED || refreshing) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                beingDragged = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!beingDragged && !tryStartDrag(ev)) {
                    return true;
                }
                float offset = (ev.getY() - dragStartY) * DRAG_RATE;
                int max = indicatorHeight * 2;
                int distance = (int) Math.max(0, Math.min(max, pullSide > 0 ? offset : -offset));
                scrollTo(0, pullSide > 0 ? -distance : distance);
                Indicator indicator = pullSide > 0 ? headerIndicator : footerIndicator;
                if (distance >= indicatorHeight) {
                    indicator.showRelease();
                } else {
                    indicator.showPull();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (beingDragged) {
                    beingDragged = false;
                    if (Math.abs(getScrollY()) >= indicatorHeight) {
                        startRefreshing(pullSide);
                    } else {
                        animateScroll(0, this::resetIndicators);
                    }
                }
                return true;
        }
        return true;
    }

    private boolean tryStartDrag(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dy) <= touchSlop || Math.abs(dy) <= Math.abs(dx)) {
            return false;
        }
        if (dy > 0 && mode.allowsStart() && isReadyForPullStart()) {
            pullSide = 1;
        } else if (dy < 0 && mode.allowsEnd() && isReadyForPullEnd()) {
            pullSide = -1;
        } else {
            return false;
        }
        if (animator != null) {
            animator.cancel();
        }
        beingDragged = true;
        dragStartY = ev.getY() + getScrollY() / DRAG_RATE;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    private void animateScroll(int targetY, Runnable end) {
        if (animator != null) {
            animator.cancel();
        }
        final ValueAnimator anim = ValueAnimator.ofInt(getScrollY(), targetY);
        anim.setDuration(ANIM_MS);
        anim.addUpdateListener(a -> scrollTo(0, (int) a.getAnimatedValue()));
        anim.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (animator == anim) {
                    animator = null;
                }
                if (!canceled && end != null) {
                    end.run();
                }
            }
        });
        animator = anim;
        anim.start();
    }

    /** The strip shown above or below the view: arrow or spinner beside a line of text. */
    private static final class Indicator extends LinearLayout {
        private final boolean start;
        private final ImageView arrow;
        private final ProgressBar progress;
        private final TextView label;

        Indicator(Context context, boolean start) {
            super(context);
            this.start = start;
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER);
            int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20,
                    getResources().getDisplayMetrics());
            arrow = new ImageView(context);
            arrow.setImageResource(start ? android.R.drawable.arrow_down_float : android.R.drawable.arrow_up_float);
            progress = new ProgressBar(context);
            label = new TextView(context);
            label.setTextColor(0xff666666);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            addView(arrow, new LayoutParams(size, size));
            addView(progress, new LayoutParams(size, size));
            LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            lp.leftMargin = size / 2;
            addView(label, lp);
            showPull();
        }

        void showPull() {
            arrow.setVisibility(VISIBLE);
            arrow.setRotation(0f);
            progress.setVisibility(GONE);
            label.setText(start ? "下拉刷新" : "上拉加载更多");
        }

        void showRelease() {
            arrow.setVisibility(VISIBLE);
            arrow.setRotation(180f);
            progress.setVisibility(GONE);
            label.setText(start ? "松开刷新" : "松开加载");
        }

        void showRefreshing() {
            arrow.setVisibility(GONE);
            progress.setVisibility(VISIBLE);
            label.setText(start ? "正在刷新..." : "正在加载...");
        }
    }
}
