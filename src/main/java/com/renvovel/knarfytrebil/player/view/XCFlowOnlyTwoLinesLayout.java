/*
 * Measures and lays out children in the same order with the same wrapping rule, so the lines
 * chosen in onLayout match the size computed in onMeasure. A child stays on the current line while
 * the line width plus the child's margin-inclusive width fits. Otherwise it starts the next line,
 * and once the second line overflows, every remaining child is dropped. The layout-params
 * overrides make the MarginLayoutParams casts in both passes hold.
 */
package com.renvovel.knarfytrebil.player.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Flow layout for tags: children are placed left to right and wrap to a new line, at most two
 * lines. Children that do not fit in the two lines are not shown. Child margins are honoured.
 */
public class XCFlowOnlyTwoLinesLayout extends ViewGroup {

    private static final int MAX_LINES = 2;

    public XCFlowOnlyTwoLinesLayout(Context context) {
        super(context);
    }

    public XCFlowOnlyTwoLinesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public XCFlowOnlyTwoLinesLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        // With no width limit, every child fits on one line.
        int maxLineWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : widthSize - getPaddingLeft() - getPaddingRight();

        int lines = 0;
        int lineWidth = 0;
        int lineHeight = 0;
        int usedWidth = 0;
        int usedHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // widthUsed is 0, so each child may be as wide as the padded width. Wrapping is
            // decided here, not by the child's spec.
            measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int cw = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int ch = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            if (lines == 0) {
                lines = 1;
            } else if (lineWidth + cw > maxLineWidth) {
                if (lines == MAX_LINES) {
                    // The children after this one stay unmeasured. onLayout reaches them only
                    // after marking itself full, and then gives them empty bounds.
                    break;
                }
                usedWidth = Math.max(usedWidth, lineWidth);
                usedHeight += lineHeight;
                lines++;
                lineWidth = 0;
                lineHeight = 0;
            }
            lineWidth += cw;
            lineHeight = Math.max(lineHeight, ch);
        }
        // Closes the last open line, which the loop closes only on a wrap. With no visible
        // children, both values stay 0.
        usedWidth = Math.max(usedWidth, lineWidth);
        usedHeight += lineHeight;

        // EXACTLY takes the given width. Otherwise the widest line plus padding is used, capped by
        // an AT_MOST limit.
        int width = widthMode == MeasureSpec.EXACTLY ? widthSize
                : usedWidth + getPaddingLeft() + getPaddingRight();
        if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(width, widthSize);
        }
        int height = resolveSize(usedHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Right edge available to children, in this view's own coordinates.
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int lines = 0;
        int lineHeight = 0;
        boolean full = false;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int cw = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            int ch = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            // Once full, no new line is opened, and every later child is hidden, even one small
            // enough to fit.
            if (!full) {
                if (lines == 0) {
                    lines = 1;
                } else if (x + cw > maxRight) {
                    if (lines == MAX_LINES) {
                        full = true;
                    } else {
                        lines++;
                        x = getPaddingLeft();
                        y += lineHeight;
                        lineHeight = 0;
                    }
                }
            }
            if (full) {
                // Beyond the second line: laid out empty so nothing is drawn.
                child.layout(0, 0, 0, 0);
                continue;
            }
            // Margins offset the child inside its slot. The slot width cw includes both margins,
            // so the next child starts after this one's right margin.
            int left = x + lp.leftMargin;
            int top = y + lp.topMargin;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            x += cw;
            lineHeight = Math.max(lineHeight, ch);
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        // A plain LayoutParams keeps only its width and height; its margins start at 0.
        if (p instanceof MarginLayoutParams) {
            return new MarginLayoutParams((MarginLayoutParams) p);
        }
        return new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        // Rejecting other types makes addView convert them through generateLayoutParams.
        return p instanceof MarginLayoutParams;
    }
}
