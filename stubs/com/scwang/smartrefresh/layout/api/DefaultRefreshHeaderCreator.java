// Small working replacement for SmartRefreshLayout's header factory (pull-to-refresh layout): builds the
// header each new SmartRefreshLayout shows.
package com.scwang.smartrefresh.layout.api;

import android.content.Context;

import androidx.annotation.NonNull;

public interface DefaultRefreshHeaderCreator {
    @NonNull
    RefreshHeader createRefreshHeader(@NonNull Context context, @NonNull RefreshLayout layout);
}
