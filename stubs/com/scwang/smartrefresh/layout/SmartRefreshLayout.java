// Small working replacement for SmartRefreshLayout (pull-to-refresh layout): wraps one content view; pulling
// it down past the header's height starts a refresh, pulling it up past the footer's height (or scrolling
// the content to its end) starts a load-more; the finish calls slide the header or footer away again.
package com.scwang.smartrefresh.layout;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.scwang.smartrefresh.layout.api.DefaultRefreshFooterCreator;
import com.scwang.smartrefresh.layout.api.DefaultRefreshHeaderCreator;
import com.scwang.smartrefresh.layout.api.RefreshFooter;
import com.scwang.smartrefresh.layout.api.RefreshHeader;
import com.scwang.smartrefresh.layout.api.RefreshInternal;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshLoadMoreListener;

public class SmartRefreshLayout extends ViewGroup implements RefreshLayout {

    private static DefaultRefreshHeaderCreator sHeaderCreator;
    private static DefaultRefreshFooterCreator sFooterCreator;

    private static final int IDLE = 0;
    private static final int DRAG_REFRESH = 1;
    private static final int DRAG_LOAD = 2;
    private static final int REFRESHING = 3;
    private static final int LOADING = 4;
    private static final int FINISHING = 5;

    /** Content moves half as far as the finger. */
    private static final float DRAG_RATE = 0.5f;
    /** How far past the trigger height the content can be pulled. */
    private static final float MAX_DRAG_RATE = 2.5f;
    private static final int ANIM_MS = 250;

    private RefreshHeader header;
    private RefreshFooter footer;
    private OnRefreshListener refreshListener;
    private OnLoadMoreListener loadMoreListener;
    private boolean enableRefresh = true;
    private boolean enableLoadMore = true;
    private boolean noMoreData;
    private boolean autoRefreshPending;

    private int state = IDLE;
    /** Content offset: above 0 shows the header, below 0 the footer. */
    private int spinner;
    private int lastSpinner;
    private ValueAnimator animator;

    private final int touchSlop;
    private float downX;
    private float downY;
    private float dragStartY;
    private boolean beingDragged;

    private final ViewTreeObserver.OnScrollChangedListener scrollWatcher = this::onContentScrolled;

    /** Every new layout gets its header from this factory. */
    public static void setDefaultRefreshHeaderCreator(DefaultRefreshHeaderCreator creator) {
        sHeaderCreator = creator;
    }

    /** Every new layout gets its footer from this factory (a ClassicsFooter when none is set). */
    public static void setDefaultRefreshFooterCreator(DefaultRefreshFooterCreator creator) {
        sFooterCreator = creator;
    }

    public SmartRefreshLayout(Context context) {
        this(context, null);
    }

    public SmartRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // The header and footer are made here in the constructor, so a creator set after that is
        // not used for this layout; the library reads its creators when the layout is attached.
        // Without a header creator no header exists here and a pull down moves only the content,
        // unlike the library, which falls back to a default header of its own and uses a different
        // default footer class, not ClassicsFooter.
        if (sHeaderCreator != null) {
            header = sHeaderCreator.createRefreshHeader(context, this);
        }
        footer = sFooterCreator != null ? sFooterCreator.createRefreshFooter(context, this)
                : new ClassicsFooter(context);
        addEdgeView(header);
        addEdgeView(footer);
    }

    private void addEdgeView(RefreshInternal edge) {
        if (edge == null) {
            return;
        }
        View view = edge.getView();
        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null) {
            lp = new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }
        addView(view, lp);
    }

    // ---- listeners and switches ----

    public void setOnRefreshListener(OnRefreshListener listener) {
        refreshListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    public void setOnRefreshLoadMoreListener(OnRefreshLoadMoreListener listener) {
        refreshListener = listener;
        loadMoreListener = listener;
    }

    @Override
    public void setEnableRefresh(boolean enabled) {
        enableRefresh = enabled;
    }

    @Override
    public void setEnableLoadMore(boolean enabled) {
        enableLoadMore = enabled;
    }

    // ---- starting and finishing ----

    /** Starts a refresh once the layout is attached, as if the user had pulled it down. */
    @Override
    public boolean autoRefresh() {
        if (!enableRefresh || isBusy() || autoRefreshPending) {
            return false;
        }
        autoRefreshPending = true;
        post(() -> {
            autoRefreshPending = false;
            if (enableRefresh && !isBusy()) {
                startRefresh();
            }
        });
        return true;
    }

    @Override
    public void finishRefresh() {
        // Finishing waits only for the edge view's onFinish delay, unlike the library's
        // finishRefresh and finishLoadMore, which also keep a just-started refresh or load open
        // for a short minimum time.
        finish(REFRESHING, header);
        setNoMoreData(false);
    }

    @Override
    public void finishRefreshWithNoMoreData() {
        finish(REFRESHING, header);
        setNoMoreData(true);
    }

    @Override
    public void finishLoadMore() {
        finish(LOADING, footer);
    }

    @Override
    public void finishLoadMoreWithNoMoreData() {
        finish(LOADING, footer);
        setNoMoreData(true);
    }

    private void setNoMoreData(boolean value) {
        if (noMoreData != value) {
            noMoreData = value;
            if (footer != null) {
                footer.setNoMoreData(value);
            }
        }
    }

    private boolean isBusy() {
        return state == DRAG_REFRESH || state == DRAG_LOAD || state == REFRESHING || state == LOADING;
    }

    private void startRefresh() {
        state = REFRESHING;
        int height = triggerHeight(header);
        animateSpinner(height, null);
        if (header != null) {
            header.onStartAnimator(this, height, maxDrag(height));
        }
        if (refreshListener != null) {
            refreshListener.onRefresh(this);
        } else {
            // Nobody reloads anything, so the header closes again at once.
            finishRefresh();
        }
    }

    private void startLoadMore() {
        state = LOADING;
        int height = triggerHeight(footer);
        animateSpinner(-height, null);
        if (footer != null) {
            footer.onStartAnimator(this, height, maxDrag(height));
        }
        if (loadMoreListener != null) {
            loadMoreListener.onLoadMore(this);
        } else {
            finishLoadMore();
        }
    }

    /** Ends the running action if it is the given one: the edge view may linger, then slides away. */
    private void finish(int running, RefreshInternal edge) {
        if (state != running) {
            return;
        }
        state = FINISHING;
        int delay = edge != null ? edge.onFinish(this, true) : 0;
        postDelayed(() -> {
            if (state == FINISHING) {
                animateSpinner(0, () -> state = IDLE);
            }
        }, Math.max(0, delay));
    }

    // ---- touch ----

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Pulls start only by intercepting touches here; the library also takes them through
        // nested scrolling, which this stub does not implement.
        if (!isEnabled()) {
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
                    tryStartDrag(ev, true);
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
        if (!isEnabled()) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // No child took the touch: keep following it while a pull is possible.
                downX = ev.getX();
                downY = ev.getY();
                beingDragged = false;
                return enableRefresh || enableLoadMore;
            case MotionEvent.ACTION_MOVE:
                if (!beingDragged && !tryStartDrag(ev, false)) {
                    return true;
                }
                float offset = (ev.getY() - dragStartY) * DRAG_RATE;
                if (state == DRAG_REFRESH) {
                    spinner = (int) Math.max(0, Math.min(offset, maxDrag(triggerHeight(header))));
                } else {
                    spinner = (int) Math.min(0, Math.max(offset, -maxDrag(triggerHeight(footer))));
                }
                applySpinner(true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (beingDragged) {
                    beingDragged = false;
                    release();
                }
                return true;
        }
        return true;
    }

    /** Starts a pull when the finger moved far enough vertically and nothing under it can scroll that way. */
    private boolean tryStartDrag(MotionEvent ev, boolean checkChildren) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        if (Math.abs(dy) <= touchSlop || Math.abs(dy) <= Math.abs(dx) || isBusy() || state == FINISHING) {
            return false;
        }
        View content = getContent();
        if (dy > 0 && enableRefresh) {
            if (checkChildren && content != null && canScrollUnder(content, -1, downX, downY)) {
                return false;
            }
            state = DRAG_REFRESH;
        } else if (dy < 0 && enableLoadMore && loadMoreListener != null) {
            if (checkChildren && content != null && canScrollUnder(content, 1, downX, downY)) {
                return false;
            }
            state = DRAG_LOAD;
        } else {
            return false;
        }
        if (animator != null) {
            animator.cancel();
        }
        beingDragged = true;
        dragStartY = ev.getY() - spinner / DRAG_RATE;
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return true;
    }

    private void release() {
        if (state == DRAG_REFRESH && spinner >= triggerHeight(header)) {
            startRefresh();
        } else if (state == DRAG_LOAD && !noMoreData && -spinner >= triggerHeight(footer)) {
            startLoadMore();
        } else {
            state = FINISHING;
            animateSpinner(0, () -> state = IDLE);
        }
    }

    /** True if a visible view under (x, y), given in v's parent coordinates, can scroll in direction. */
    private static boolean canScrollUnder(View v, int direction, float x, float y) {
        if (v.getVisibility() != VISIBLE) {
            return false;
        }
        float left = v.getLeft() + v.getTranslationX();
        float top = v.getTop() + v.getTranslationY();
        if (x < left || x >= left + v.getWidth() || y < top || y >= top + v.getHeight()) {
            return false;
        }
        if (v.canScrollVertically(direction)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            float lx = x - left + v.getScrollX();
            float ly = y - top + v.getScrollY();
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                if (canScrollUnder(group.getChildAt(i), direction, lx, ly)) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- load-more when the content is scrolled to its end ----

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(scrollWatcher);
    }

    @Override
    protected void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(scrollWatcher);
        super.onDetachedFromWindow();
    }

    private void onContentScrolled() {
        if (state != IDLE || !enableLoadMore || loadMoreListener == null || noMoreData || !isShown()) {
            return;
        }
        View content = getContent();
        if (content != null && scrolledToEnd(content)) {
            startLoadMore();
        }
    }

    /** True if some view in the tree has been scrolled down and cannot scroll any further. */
    private static boolean scrolledToEnd(View v) {
        if (v.getVisibility() != VISIBLE) {
            return false;
        }
        if (v.canScrollVertically(-1) && !v.canScrollVertically(1)) {
            return true;
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (scrolledToEnd(group.getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    // ---- moving the content ----

    private void animateSpinner(int target, Runnable end) {
        if (animator != null) {
            animator.cancel();
        }
        if (spinner == target) {
            animator = null;
            applySpinner(false);
            if (end != null) {
                end.run();
            }
            return;
        }
        final ValueAnimator anim = ValueAnimator.ofInt(spinner, target);
        anim.setDuration(ANIM_MS);
        anim.addUpdateListener(a -> {
            spinner = (int) a.getAnimatedValue();
            applySpinner(false);
        });
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (animator == anim) {
                    animator = null;
                }
                if (end != null) {
                    end.run();
                }
            }
        });
        animator = anim;
        anim.start();
    }

    private void applySpinner(boolean dragging) {
        for (int i = 0; i < getChildCount(); i++) {
            // Every child, the header and footer included, moves by the spinner, so the edge views
            // always slide in with the content; the library also offers spinner styles where the
            // header or footer stays fixed behind the content or scales.
            getChildAt(i).setTranslationY(spinner);
        }
        if (header != null && (spinner > 0 || lastSpinner > 0)) {
            int h = triggerHeight(header);
            header.onMoving(dragging, Math.max(0, spinner) / (float) h, Math.max(0, spinner), h, maxDrag(h));
        }
        if (footer != null && (spinner < 0 || lastSpinner < 0)) {
            int h = triggerHeight(footer);
            footer.onMoving(dragging, Math.max(0, -spinner) / (float) h, Math.max(0, -spinner), h, maxDrag(h));
        }
        lastSpinner = spinner;
    }

    private int triggerHeight(RefreshInternal edge) {
        int h = edge != null ? edge.getView().getMeasuredHeight() : 0;
        if (h <= 0) {
            h = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
                    getResources().getDisplayMetrics());
        }
        return h;
    }

    private static int maxDrag(int height) {
        return (int) (height * MAX_DRAG_RATE);
    }

    // ---- measuring and laying out: content fills the layout, header above it, footer below ----

    private boolean isEdge(View child) {
        return (header != null && child == header.getView()) || (footer != null && child == footer.getView());
    }

    /** The single child that is neither header nor footer. */
    private View getContent() {
        // Only the header and footer made from the creators count as edge views, and the first
        // other child is the content; the library also takes a child that implements RefreshHeader
        // or RefreshFooter as the header or footer, which this stub treats as content.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!isEdge(child)) {
                return child;
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;
        View content = getContent();
        if (content != null && content.getVisibility() != GONE) {
            measureChildWithMargins(content, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) content.getLayoutParams();
            width = content.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            height = content.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
        }
        width = Math.max(width + getPaddingLeft() + getPaddingRight(), getSuggestedMinimumWidth());
        height = Math.max(height + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight());
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));

        int innerWidth = getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (isEdge(child)) {
                int lpHeight = child.getLayoutParams().height;
                int hSpec = lpHeight > 0 ? MeasureSpec.makeMeasureSpec(lpHeight, MeasureSpec.EXACTLY)
                        : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
                child.measure(MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY), hSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int bottom = getHeight() - getPaddingBottom();
        View content = getContent();
        if (content != null) {
            MarginLayoutParams lp = (MarginLayoutParams) content.getLayoutParams();
            int cl = left + lp.leftMargin;
            int ct = top + lp.topMargin;
            content.layout(cl, ct, cl + content.getMeasuredWidth(), ct + content.getMeasuredHeight());
        }
        if (header != null) {
            View v = header.getView();
            v.layout(left, top - v.getMeasuredHeight(), left + v.getMeasuredWidth(), top);
        }
        if (footer != null) {
            View v = footer.getView();
            v.layout(left, bottom, left + v.getMeasuredWidth(), bottom + v.getMeasuredHeight());
        }
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new MarginLayoutParams(p);
    }
}
