/*
 * Pull-to-refresh list whose own drawing can be switched off. While preventRedraw is true, onDraw
 * returns without calling the parent's drawing, and setPreventRedraw(false) lets it draw again.
 */
package com.renvovel.knarfytrebil.player.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import com.renvovel.knarfytrebil.player.third3.library.PullToRefreshBase;
import com.renvovel.knarfytrebil.player.third3.library.PullToRefreshListView;

/**
 *
 * 功能描述：自定义ListView，可暂停重绘
 */
public class MyPullToRefreshListView extends PullToRefreshListView {

    public MyPullToRefreshListView(Context context) {
        super(context);
    }

    public MyPullToRefreshListView(Context context, PullToRefreshBase.Mode mode) {
        super(context, mode);
    }

    public MyPullToRefreshListView(Context context, PullToRefreshBase.Mode mode, PullToRefreshBase.AnimationStyle animStyle) {
        super(context, mode, animStyle);
    }

    public MyPullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Package-private and false by default, so code in the same package can also toggle it without
     * the setter.
     */
    boolean preventRedraw = false;

    @Override
    protected void onDraw(Canvas canvas) {
        // Only onDraw is skipped. Changing the flag issues no invalidate, so clearing it takes
        // effect on the next draw pass.
        if (!preventRedraw) {
            super.onDraw(canvas);
        }

    }


    public void setPreventRedraw(boolean preventRedraw) {
        this.preventRedraw = preventRedraw;
    }

}
