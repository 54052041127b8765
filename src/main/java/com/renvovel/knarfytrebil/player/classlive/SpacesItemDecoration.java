/*
 * Applies one offset rule: a fixed top gap above every row except position 0.
 */
package com.renvovel.knarfytrebil.player.classlive;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Puts space pixels above every row except the first, separating the chat messages.
 */
public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private final int space;

    public SpacesItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Views with no adapter position, such as rows being removed, get -1 here and also receive
        // the gap.
        if (parent.getChildAdapterPosition(view) != 0) {
            outRect.top = space;
        }
    }
}
