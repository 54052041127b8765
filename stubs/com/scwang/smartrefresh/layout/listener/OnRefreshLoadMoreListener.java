// Small working replacement for SmartRefreshLayout's OnRefreshLoadMoreListener (pull-to-refresh layout):
// one listener for both refresh and load-more.
package com.scwang.smartrefresh.layout.listener;

public interface OnRefreshLoadMoreListener extends OnRefreshListener, OnLoadMoreListener {
}
