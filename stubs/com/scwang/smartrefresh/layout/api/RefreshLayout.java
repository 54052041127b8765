// Small working replacement for SmartRefreshLayout's RefreshLayout (pull-to-refresh layout contract): the calls
// that listeners and the app make on a refresh layout; SmartRefreshLayout implements it.
package com.scwang.smartrefresh.layout.api;

/**
 * The library's setters and finish calls return the layout for chaining; these return nothing.
 */
public interface RefreshLayout {

    /** Ends a running refresh; load-more is possible again. */
    void finishRefresh();

    /** Ends a running refresh and marks that no more pages exist (load-more stops). */
    void finishRefreshWithNoMoreData();

    /** Ends a running load-more. */
    void finishLoadMore();

    /** Ends a running load-more and marks that no more pages exist. */
    void finishLoadMoreWithNoMoreData();

    void setEnableRefresh(boolean enabled);

    void setEnableLoadMore(boolean enabled);

    /** Shows the header and starts a refresh as if the user had pulled; false if one cannot start now. */
    boolean autoRefresh();
}
