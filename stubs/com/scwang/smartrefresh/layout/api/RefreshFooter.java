// Small working replacement for SmartRefreshLayout's RefreshFooter (pull-to-refresh layout): a view shown
// below the content while it is pulled up and while it loads more.
package com.scwang.smartrefresh.layout.api;

public interface RefreshFooter extends RefreshInternal {

    /** Told when the "no more data" mark changes, so it can say so. */
    default void setNoMoreData(boolean noMoreData) {
    }
}
