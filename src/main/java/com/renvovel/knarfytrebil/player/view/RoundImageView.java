/*
 * Clips the ImageView's normal drawing to a circle. onDraw rebuilds the path from the current size
 * on every call, clips the inherited drawing to it, and then restores the canvas so that later
 * drawing is not clipped.
 */
package com.renvovel.knarfytrebil.player.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView drawn as a circle (avatars): the picture is clipped to the largest circle centred in
 * the view.
 */
public class RoundImageView extends ImageView {

    private final Path clipPath = new Path();

    public RoundImageView(Context context) {
        super(context);
    }

    public RoundImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RoundImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        // Before layout there is no circle to clip to, so nothing is drawn at all.
        if (w == 0 || h == 0) {
            return;
        }
        clipPath.reset();
        // The radius comes from the shorter side: a 200x100 view gets a 50 px circle centred at
        // (100, 50).
        clipPath.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
