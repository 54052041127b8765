// Small working replacement for the project's vendored pull-to-refresh library (the list/grid part of the
// pull-to-refresh wrapper): hands adapter, click and scroll listeners to the wrapped AbsListView and tells
// the base when the list shows its top or its end.
package com.renvovel.knarfytrebil.player.third3.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Passes adapter and listeners to the wrapped AbsListView and reports pull readiness: an empty
 * list is ready both ways; otherwise the first row must reach the top padding, or the last row the
 * bottom.
 */
public abstract class PullToRefreshAdapterViewBase<T extends AbsListView> extends PullToRefreshBase<T> {

    public PullToRefreshAdapterViewBase(Context context) {
        super(context);
    }

    public PullToRefreshAdapterViewBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PullToRefreshAdapterViewBase(Context context, Mode mode) {
        super(context, mode);
    }

    public PullToRefreshAdapterViewBase(Context context, Mode mode, AnimationStyle animStyle) {
        super(context, mode, animStyle);
    }

    public void setAdapter(ListAdapter adapter) {
        getRefreshableView().setAdapter(adapter);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        getRefreshableView().setOnItemClickListener(listener);
    }

    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
        getRefreshableView().setOnScrollListener(listener);
    }

    @Override
    protected boolean isReadyForPullStart() {
        T list = getRefreshableView();
        if (list.getChildCount() == 0) {
            return true;
        }
        return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= list.getPaddingTop();
    }

    @Override
    protected boolean isReadyForPullEnd() {
        T list = getRefreshableView();
        int count = list.getChildCount();
        if (count == 0) {
            return true;
        }
        View last = list.getChildAt(count - 1);
        return list.getLastVisiblePosition() >= list.getCount() - 1
                && last.getBottom() <= list.getHeight() - list.getPaddingBottom();
    }
}
