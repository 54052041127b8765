// Small working replacement for SmartRefreshLayout's RefreshHeader (pull-to-refresh layout): a view shown
// above the content while it is pulled down and while it refreshes.
package com.scwang.smartrefresh.layout.api;

public interface RefreshHeader extends RefreshInternal {
}
