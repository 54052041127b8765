// Small working replacement for the project's vendored load-more list (LoadMoreListView, a ListView that
// pages): when the last row scrolls into sight it shows a "loading" footer and calls the load-more
// listener once; onLoadMoreComplete() removes the footer and allows the next call.
package com.renvovel.knarfytrebil.player.third3.mycooks.list;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

public class LoadMoreListView extends ListView {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private OnLoadMoreListener onLoadMoreListener;
    private OnScrollListener userScrollListener;
    private boolean loading;
    private TextView loadingFooter;

    public LoadMoreListView(Context context) {
        super(context);
        init();
    }

    public LoadMoreListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (userScrollListener != null) {
                    userScrollListener.onScrollStateChanged(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if (userScrollListener != null) {
                    userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }
                if (onLoadMoreListener != null && !loading && visibleItemCount > 0
                        && visibleItemCount < totalItemCount
                        && firstVisibleItem + visibleItemCount >= totalItemCount) {
                    startLoadMore();
                }
            }
        });
    }

    /** The list keeps its own scroll listener for paging; the caller's one is called from it. */
    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        userScrollListener = listener;
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        onLoadMoreListener = listener;
    }

    private void startLoadMore() {
        loading = true;
        if (loadingFooter == null) {
            loadingFooter = new TextView(getContext());
            loadingFooter.setGravity(Gravity.CENTER);
            loadingFooter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                    getResources().getDisplayMetrics());
            loadingFooter.setPadding(0, pad, 0, pad);
            loadingFooter.setText("正在加载...");
        }
        addFooterView(loadingFooter, null, false);
        onLoadMoreListener.onLoadMore();
    }

    /** The page request ended (loaded or failed): the footer goes and the next end of list loads again. */
    public void onLoadMoreComplete() {
        loading = false;
        if (loadingFooter != null) {
            removeFooterView(loadingFooter);
        }
    }
}
