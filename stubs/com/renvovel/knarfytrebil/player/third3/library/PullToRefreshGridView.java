// Small working replacement for the project's vendored pull-to-refresh library (PullToRefreshGridView, a
// pull-to-refresh GridView): a real GridView, built from the wrapper's XML attributes, inside the
// pull-to-refresh wrapper.
package com.renvovel.knarfytrebil.player.third3.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

public class PullToRefreshGridView extends PullToRefreshAdapterViewBase<GridView> {

    public PullToRefreshGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected GridView createRefreshableView(Context context, AttributeSet attrs) {
        GridView gridView = new GridView(context, attrs);
        gridView.setId(View.generateViewId());
        return gridView;
    }
}
