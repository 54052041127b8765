/*
 * Shows an image through one Matrix that holds both the fit-to-view transform and the user's zoom
 * and pan. fitToView resets the matrix whenever the drawable or the size changes. The
 * ScaleGestureDetector listener scales it around the pinch focus, and single-finger moves
 * translate it only while zoomed. Every change passes through fixTranslation before
 * setImageMatrix, so edges never show gaps. scale tracks zoom relative to the fitted size, and
 * moved tells ACTION_UP whether the gesture was a tap.
 */
package com.renvovel.knarfytrebil.player.view;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * ImageView that fits its picture in the view and lets the user zoom it with two fingers
 * (1x to 4x) and drag it while zoomed. A tap without movement is a normal click.
 */
public class TouchImageView extends ImageView {

    private static final float MIN_SCALE = 1f;
    private static final float MAX_SCALE = 4f;

    private final Matrix matrix = new Matrix();
    /**
     * last is the previous pointer position, used for each drag step. start is the down position,
     * compared against touchSlop to decide whether the finger really moved.
     */
    private final PointF last = new PointF();
    private final PointF start = new PointF();
    private ScaleGestureDetector scaleDetector;
    /**
     * Zoom relative to the fitted picture, kept within MIN_SCALE..MAX_SCALE. It is tracked
     * separately and never read back from the matrix.
     */
    private float scale = 1f;
    private boolean moved;
    private int touchSlop;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setClickable(true);
        // With the MATRIX scale type, ImageView draws using the matrix passed to setImageMatrix
        // instead of fitting the picture itself.
        setScaleType(ScaleType.MATRIX);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                // The requested factor is clamped through the target zoom and then turned back
                // into the step actually allowed. At scale 3.5, a pinch factor of 1.5 asks for
                // 5.25, is clamped to 4, and the applied factor becomes 4 / 3.5 ≈ 1.14.
                float target = Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale * factor));
                factor = target / scale;
                scale = target;
                matrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                // Scaling around the focus point can pull an edge inward, so the translation is
                // corrected before the matrix is shown.
                fixTranslation();
                setImageMatrix(matrix);
                // A pinch never counts as a tap, even if the fingers barely move.
                moved = true;
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Each new picture starts fitted at 1x. Before layout the size is 0, so fitToView returns
        // early and onSizeChanged does the fit later.
        fitToView();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitToView();
    }

    /**
     * Scales the picture to fit the view and centres it; the zoom goes back to 1x.
     */
    private void fitToView() {
        Drawable d = getDrawable();
        // Without a size, or with a drawable that has no intrinsic size, there is nothing to fit,
        // and the matrix is left unchanged.
        if (d == null || getWidth() == 0 || getHeight() == 0
                || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
            return;
        }
        RectF src = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        RectF dst = new RectF(0, 0, getWidth(), getHeight());
        // CENTER keeps the aspect ratio: a 1000x500 picture in a 400x400 view is scaled by 0.4 to
        // 400x200 and moved down 100 px.
        matrix.setRectToRect(src, dst, Matrix.ScaleToFit.CENTER);
        scale = 1f;
        setImageMatrix(matrix);
    }

    /**
     * Keeps the picture covering the view where it is larger than the view, and centred where it
     * is smaller.
     */
    private void fixTranslation() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        // Maps the picture's own bounds through the current matrix to get where it sits on screen
        // now.
        matrix.mapRect(rect);
        float dx = 0;
        float dy = 0;
        // Each axis is handled the same way: a picture no wider than the view is centred, and a
        // wider one is pulled back so no gap shows at either edge. In a 400 px view, an 800 px
        // picture at left 50 gets dx = -50; at right 350 it gets dx = 50.
        if (rect.width() <= getWidth()) {
            dx = (getWidth() - rect.width()) / 2f - rect.left;
        } else if (rect.left > 0) {
            dx = -rect.left;
        } else if (rect.right < getWidth()) {
            dx = getWidth() - rect.right;
        }
        if (rect.height() <= getHeight()) {
            dy = (getHeight() - rect.height()) / 2f - rect.top;
        } else if (rect.top > 0) {
            dy = -rect.top;
        } else if (rect.bottom < getHeight()) {
            dy = getHeight() - rect.bottom;
        }
        matrix.postTranslate(dx, dy);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the scale detector first, so isInProgress is current for the drag
        // check below.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                start.set(last);
                moved = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging is skipped during a pinch and while several fingers are down, so the
                // two gestures never both move the matrix.
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    float dx = event.getX() - last.x;
                    float dy = event.getY() - last.y;
                    // Movement is measured from the down point rather than from the last step, so
                    // a slow drag still passes touchSlop and stops the tap.
                    if (Math.abs(event.getX() - start.x) > touchSlop || Math.abs(event.getY() - start.y) > touchSlop) {
                        moved = true;
                    }
                    // At the fitted zoom there is nothing to pan, and the touch is not claimed, so
                    // the parent can keep its own scrolling.
                    if (scale > MIN_SCALE) {
                        if (getParent() != null) {
                            getParent().requestDisallowInterceptTouchEvent(true);
                        }
                        matrix.postTranslate(dx, dy);
                        fixTranslation();
                        setImageMatrix(matrix);
                    }
                }
                // Updated on every move, even ignored ones, so the first drag step after a pinch
                // does not jump.
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The remaining finger continues the drag from where it is.
                int up = event.getActionIndex();
                // Only the first two pointers are considered: if pointer 0 lifted, pointer 1 takes
                // over, otherwise pointer 0.
                int keep = up == 0 ? 1 : 0;
                last.set(event.getX(keep), event.getY(keep));
                break;
            case MotionEvent.ACTION_UP:
                if (!moved) {
                    // performClick runs the OnClickListener and sends the accessibility click
                    // event.
                    performClick();
                }
                break;
            default:
                break;
        }
        return true;
    }
}
