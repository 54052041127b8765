// Small working replacement for SmartRefreshLayout's footer factory (pull-to-refresh layout): builds the
// footer each new SmartRefreshLayout shows.
package com.scwang.smartrefresh.layout.api;

import android.content.Context;

import androidx.annotation.NonNull;

public interface DefaultRefreshFooterCreator {
    @NonNull
    RefreshFooter createRefreshFooter(@NonNull Context context, @NonNull RefreshLayout layout);
}
