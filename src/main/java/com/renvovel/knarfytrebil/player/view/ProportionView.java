/*
 * Draws a horizontal bar split between two counts: a left segment with a rounded left end and a
 * background-colored right segment with a rounded right end, meeting at a slanted seam, with each
 * number printed beside the seam. setProgress stores the counts and sizes each segment in
 * proportion to the width left after the end caps. onDraw then grows the segments frame by frame,
 * redrawing itself until a 0-100 counter tops out. The first draw after the counts arrive only
 * recomputes the sizes from the measured width.
 */
package com.renvovel.knarfytrebil.player.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.renvovel.knarfytrebil.player.R;

public class ProportionView extends View {
    private Paint mPaint;
    private Paint textPaint;
    private boolean isFirstDraw = true;
    private float left = 0f;
    private float right = 0f;
    private float total = 0f;
    private float leftWidth = 0f;
    private float rightWidth = 0f;
    private float totalWidth = 0f;
    /**
     * Animation step, 0 to 100, scaling how far the segments reach; onDraw adds 1 per frame and
     * setProgress never resets it.
     */
    private float percent = 0f;
    private float cross_left_x;
    private boolean firstSet = false;
    private String left_string, right_string;

    public ProportionView(Context context) {
        super(context);
        init();
    }

    public ProportionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProportionView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init(){
        mPaint = new Paint();
        mPaint.setColor(Color.RED);
        mPaint.setAntiAlias(true);

        textPaint = new Paint();
        textPaint.setColor(Color.WHITE);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(dpToPx(getContext(),12));
    }

    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);
        // Counts summing to zero draw nothing and schedule no redraw.
        if(this.total == 0){
            return;
        }else if(!this.firstSet){
            this.invalidate();
            this.firstSet = true;
            this.setProgress((int)(this.left), (int)(this.right));
            return;
        }

        // 绘制左边 圆角
        mPaint.setColor(getResources().getColor(R.color.progressbar_color));

        RectF oval = new RectF();
        oval.left = 0f;
        oval.right = getMeasuredHeight();
        oval.top = 0f;
        oval.bottom = getHeight();

        canvas.drawArc(oval, 90f, 180f, true, mPaint);

        android.graphics.Path mPath = new android.graphics.Path();
        // 设置起点(x,y)
        mPath.moveTo(getMeasuredHeight()/2, 0f);

        // 绘制右边 圆角
        android.graphics.Path rPath = new android.graphics.Path();
        // 设置起点(x,y)
        rPath.moveTo(getMeasuredWidth()-getMeasuredHeight()/2, 0f);

        // A left share of 5% or less would leave no room for its label, so the left segment is
        // fixed to the estimated label width (6dp per character) plus half the height and drawn at
        // once; only the right segment animates.
        if(this.left/this.total <= 0.05f){

            this.rightWidth = this.totalWidth - (float)(dpToPx(getContext(), this.left_string.length()*6)) - getMeasuredHeight()/2;
            this.leftWidth = (float)(dpToPx(getContext(), this.left_string.length()*6)) + getMeasuredHeight()/2;

            mPath.lineTo(this.leftWidth + getMeasuredHeight()/2, 0f);
            mPath.lineTo(this.leftWidth, getMeasuredHeight());

            rPath.lineTo(getMeasuredWidth()-getMeasuredHeight()/2 - this.rightWidth * this.percent/100, 0f);
            rPath.lineTo(getMeasuredWidth()-getMeasuredHeight()/2 - this.rightWidth * this.percent/100 - getMeasuredHeight()/2, getMeasuredHeight());

            this.cross_left_x = this.leftWidth + getMeasuredHeight()/2;
        }else if(this.left/this.total >= 0.95f){

            // Mirror case at 95% or more: the right segment keeps its label width and only the
            // left one animates.
            this.leftWidth = this.totalWidth - (float)(dpToPx(getContext(), this.right_string.length()*6));
            this.rightWidth = (float)(dpToPx(getContext(), this.right_string.length()*6));

            mPath.lineTo((this.leftWidth-getMeasuredHeight()/2) * this.percent/100 + getMeasuredHeight(), 0f);
            mPath.lineTo((this.leftWidth-getMeasuredHeight()/2) * this.percent/100 + getMeasuredHeight()/2, getMeasuredHeight());

            rPath.lineTo(getMeasuredWidth() - this.rightWidth - getMeasuredHeight()/2, 0f);
            rPath.lineTo(getMeasuredWidth() - this.rightWidth - getMeasuredHeight(), getMeasuredHeight());

          this.cross_left_x = (this.leftWidth-getMeasuredHeight()/2) * this.percent/100 + getMeasuredHeight();
        }else{

            // General case, e.g. counts 30 and 70 in a 400 by 40 view: widths 108 and 252 of 360,
            // so at percent 100 the left top edge reaches (108-10)+40=138 and the right one
            // 400-40-(252-30)=138, and both bottoms reach 118, so the two slanted edges coincide.
            mPath.lineTo((this.leftWidth-getMeasuredHeight()/4) * this.percent/100 + getMeasuredHeight(), 0f);
            mPath.lineTo((this.leftWidth-getMeasuredHeight()/4) * this.percent/100 + getMeasuredHeight()/2, getMeasuredHeight());

            rPath.lineTo(getMeasuredWidth() - getMeasuredHeight() - (this.rightWidth-getMeasuredHeight()*3/4) * this.percent/100, 0f);
            rPath.lineTo(getMeasuredWidth() - getMeasuredHeight() - (this.rightWidth-getMeasuredHeight()*3/4) * this.percent/100 - getMeasuredHeight()/2, getMeasuredHeight());

            this.cross_left_x = (this.leftWidth-getMeasuredHeight()/4) * this.percent/100 + getMeasuredHeight();
        }

        mPath.lineTo(getMeasuredHeight()/2, getMeasuredHeight());

        // 设置终点(x,y)
        mPath.lineTo(getMeasuredHeight()/2, 0f);
        // 绘制路径
        canvas.drawPath(mPath, mPaint);

        mPaint.setColor(getResources().getColor(R.color.progressbar_bg));


        RectF rOval = new RectF();
        rOval.left = getMeasuredWidth() - getHeight() -(float)dpToPx(getContext(),1);
        rOval.right = getMeasuredWidth();
        rOval.top = 0f;
        rOval.bottom = getHeight();

        // Right cap: half oval from the top through the right side, one dp wider than the view
        // height so it overlaps the right segment.
        canvas.drawArc(rOval, 270f, 180f, true, mPaint);
        rPath.lineTo(getMeasuredWidth()-getMeasuredHeight()/2, getMeasuredHeight());

        // 设置终点(x,y)
        rPath.lineTo(getMeasuredWidth()-getMeasuredHeight()/2, 0f);
        // 绘制路径
        canvas.drawPath(rPath, mPaint);

        percent += 1;

        // Past 100 the counter is clamped and the labels drawn beside the seam's top point, left
        // number before it and right number after, on a baseline three quarters down; returning
        // here ends the redraw loop.
        if(percent > 100f){
            percent = 100f;

            canvas.drawText(this.left_string, this.cross_left_x - getMeasuredHeight()/2 - dpToPx(getContext(), this.left_string.length()*6), getHeight()*3/4, textPaint);
            canvas.drawText(this.right_string, this.cross_left_x, getHeight()*3/4, textPaint);
            isFirstDraw = false;
            return;
        }
        invalidate();
    }



    public void setProgress(int left, int right){


        this.left_string = "" + left;
        this.right_string = "" + right;

        this.left = left;
        this.right = right;
        this.total = left + right;

        // Shares of the width minus one view height, the room the two caps take; before layout the
        // width is 0, so these are wrong until the first onDraw recomputes them. Counts summing to
        // 0 give NaN here, but onDraw then draws nothing.
        this.leftWidth = (float)(this.getMeasuredWidth()-getHeight())*this.left/this.total;
        this.rightWidth = (float)(this.getMeasuredWidth()-getHeight())*this.right/this.total;
        this.totalWidth = this.getMeasuredWidth() - getHeight();

        invalidate();
    }

    /** 根据手机的分辨率从 dp 的单位 转成为 px(像素) */
    public int dpToPx(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;

        // Adding 0.5 before truncating rounds to nearest: 5dp at density 1.5 is 7.5, giving 8.
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * 将 sp 转成 px
     */
    public int sp2px(Context context, float spValue) {
        final float scale = context.getResources().getDisplayMetrics().scaledDensity;

        return (int) (spValue * scale + 0.5f);
    }
}
