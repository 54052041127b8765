/*
 * Turns SeekBar upright. Measure and size are reported with width and height swapped, onDraw
 * rotates the canvas, and the inherited touch handling is replaced by trackTouch, which reads the
 * y coordinate. A copy of the change listener is kept because the custom touch code must send the
 * start and stop tracking callbacks itself. setProgress re-runs onSizeChanged so the thumb is
 * placed again in the rotated frame.
 */
package com.renvovel.knarfytrebil.player.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * SeekBar standing upright: 0 at the bottom, max at the top. The bar is drawn rotated and touches
 * are mapped from the vertical position.
 */
public class VerticalSeekBar extends SeekBar {

    /**
     * The same listener passed to SeekBar, kept here only for the tracking callbacks.
     */
    private OnSeekBarChangeListener listener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        listener = l;
        super.setOnSeekBarChangeListener(l);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The horizontal bar is laid out in the rotated frame: its length is our height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Measuring with the specs swapped gives a horizontal bar whose length comes from our
        // height spec. Swapping the result back reports an upright view.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Rotating by -90° maps a point (x, y) to (y, -x), which puts the bar above the view.
        // Translating by -height makes that (y, height - x), so progress 0 sits at the bottom edge
        // and the end at the top.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Re-lays the thumb in the rotated frame.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // Returning false leaves the touch unconsumed, so a disabled bar lets it go elsewhere.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the vertical drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                trackTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                trackTouch(event);
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Maps the touch height (bottom = 0, top = max) to a progress value.
     */
    private void trackTouch(MotionEvent event) {
        // In the rotated frame, the bar's left and right padding lie at the bottom and the top, so
        // they are taken from the height.
        int available = getHeight() - getPaddingLeft() - getPaddingRight();
        if (available <= 0) {
            return;
        }
        // Distance above the bottom padding: with height 300, padding 10 on each side and a touch
        // at y 140, this is 300 - 140 - 10 = 150. The share 150 / 280 ≈ 0.54, clamped to 0..1 and
        // multiplied by a max of 100, rounds to 54.
        float fromBottom = getHeight() - event.getY() - getPaddingLeft();
        float scale = Math.max(0f, Math.min(1f, fromBottom / available));
        int value = Math.round(scale * getMax());
        // Skipping an unchanged value avoids a fresh callback and thumb re-layout on every move.
        if (value != getProgress()) {
            // The listener hears of the change through SeekBar's own callback.
            setProgress(value);
        }
    }
}
