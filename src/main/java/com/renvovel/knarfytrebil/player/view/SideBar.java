/*
 * Splits its padded height into 27 equal slots and turns touches into slot indices.
 * dispatchTouchEvent maps the finger's y to a slot. On any action other than up or cancel it tints
 * the bar; it notifies the listener and updates the optional TextView only when the slot changes.
 * Up or cancel clears the tint, the highlight and the TextView. The field choose links touch
 * handling and drawing: onDraw colours the letter at that index and greys the rest.
 */
package com.renvovel.knarfytrebil.player.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Index bar with the letters A-Z and '#', one above the other. Touching or sliding over it reports
 * the letter under the finger and shows it in the attached TextView while touched.
 */
public class SideBar extends View {

    public static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    /**
     * Called with the letter under the finger each time it changes.
     */
    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    private OnTouchingLetterChangedListener onTouchingLetterChangedListener;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Index into LETTERS of the highlighted letter, or -1 while no finger is down. Comparing it
     * with the new index makes the listener fire once per letter change, not on every move event.
     */
    private int choose = -1;
    private TextView textDialog;

    public SideBar(Context context) {
        this(context, null);
    }

    public SideBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SideBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        paint.setTextAlign(Paint.Align.CENTER);
        // 12 sp scales with the user's font-size setting as well as the screen density.
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
    }

    /**
     * The view that shows the touched letter in large type; hidden when the finger lifts.
     */
    public void setTextView(TextView textDialog) {
        this.textDialog = textDialog;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.onTouchingLetterChangedListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Every letter gets an equal slot; with 540 px of padded height each slot is 20 px.
        float singleHeight = height / (float) LETTERS.length;
        float x = getWidth() / 2f;
        Paint.FontMetrics fm = paint.getFontMetrics();
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == choose ? 0xFFFF832C : 0xFF666666);
            // Baseline centred in the letter's slot.
            float y = getPaddingTop() + singleHeight * i + singleHeight / 2f - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(LETTERS[i], x, y, paint);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        int action = event.getAction();
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // The finger's y below the top padding, as a share of the padded height, is multiplied by
        // 27: with height 540 and y 50 this gives (int)(50 / 540 * 27) = 2, the letter C. The cast
        // truncates toward zero, so a y just above the padding still maps to 0. Values further
        // out, negative or 27 and above, are filtered below. A height of 0 gives -1 and avoids
        // dividing by zero.
        int index = height <= 0 ? -1
                : (int) ((event.getY() - getPaddingTop()) / height * LETTERS.length);
        switch (action) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Resetting choose to -1 means the next touch reports its first letter even if it
                // is the same letter as last time.
                setBackgroundColor(Color.TRANSPARENT);
                choose = -1;
                invalidate();
                if (textDialog != null) {
                    textDialog.setVisibility(View.INVISIBLE);
                }
                break;
            default:
                // Down and move both land here. The tint is applied even when the finger is
                // outside the letter range and nothing else changes.
                setBackgroundColor(0x22000000);
                if (index != choose && index >= 0 && index < LETTERS.length) {
                    if (onTouchingLetterChangedListener != null) {
                        onTouchingLetterChangedListener.onTouchingLetterChanged(LETTERS[index]);
                    }
                    if (textDialog != null) {
                        textDialog.setText(LETTERS[index]);
                        textDialog.setVisibility(View.VISIBLE);
                    }
                    choose = index;
                    invalidate();
                }
                break;
        }
        // Returning true for every action keeps the rest of the gesture coming to this view, even
        // after the finger leaves its bounds.
        return true;
    }
}
