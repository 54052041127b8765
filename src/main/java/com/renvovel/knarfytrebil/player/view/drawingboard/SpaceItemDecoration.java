package com.renvovel.knarfytrebil.player.view.drawingboard;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.renvovel.knarfytrebil.player.util.ViewUtils;

/**
 * Adds the same horizontal gap on both sides of every item, so two neighbouring items end up 2 ×
 * mSpace apart.
 */
public class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    int mSpace;


    /**
     * space goes through ViewUtils.Dp2Px once here, and getItemOffsets reuses that stored value on
     * every layout pass.
     */
    public SpaceItemDecoration(int space) {
        mSpace = ViewUtils.Dp2Px(space);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.left = mSpace;
        outRect.right = mSpace;
    }
}
