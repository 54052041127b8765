/*
 * Replaces its text range with a badge: getSize reserves the text width plus padding and records
 * it, and draw paints the rounded background at that recorded width before drawing the text on
 * top.
 */
package com.renvovel.knarfytrebil.player.classlive;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.style.ReplacementSpan;

/**
 * Draws the spanned text as a small badge: the text in textColor on a rounded rectangle of
 * bgColor with corner radius radius (px). Used for the "问"/"答" marks in class messages.
 */
public class RadiusBackgroundSpan extends ReplacementSpan {

    private final int mBgColor;
    private final int mTextColor;
    private final int mRadius;
    /**
     * Width of the badge, text plus padding on both sides; set in getSize.
     */
    private int mSize;

    public RadiusBackgroundSpan(int bgColor, int textColor, int radius) {
        mBgColor = bgColor;
        mTextColor = textColor;
        mRadius = radius;
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        // The radius doubles as the horizontal padding on each side.
        mSize = (int) (paint.measureText(text, start, end) + 2 * mRadius);
        // draw reads mSize, so it depends on getSize running first for this span. Example: text 20
        // px wide with radius 6 gives 20 + 12 = 32.
        return mSize;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        // The paint is shared with the surrounding text, so its colour is saved here and restored
        // at the end.
        int oldColor = paint.getColor();
        paint.setColor(mBgColor);
        paint.setAntiAlias(true);
        // The badge spans the font's ascent to descent around the baseline y.
        RectF rect = new RectF(x, y + paint.ascent(), x + mSize, y + paint.descent());
        canvas.drawRoundRect(rect, mRadius, mRadius, paint);
        paint.setColor(mTextColor);
        // Starting at x + radius centres the text within the badge's width.
        canvas.drawText(text, start, end, x + mRadius, y, paint);
        paint.setColor(oldColor);
    }
}
