/*
 * Draws a square radar face: a filled disc shaded by a sweep gradient that turns 5 degrees on each
 * draw, under three faint white rings at full, 80% and 60% of the radius. onMeasure forces the
 * square so the disc fits, and onDraw centres everything.
 */
package com.renvovel.knarfytrebil.player.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.View;

import com.renvovel.knarfytrebil.player.util.ViewUtils;

public class RadarView extends View{
    int degree = 0;

    private Paint circlePaint;
    private Paint sweepPaint;
    SweepGradient sweepGradient;


    public RadarView(Context context) {
        super(context);
        initPaint();
    }

    public RadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaint();
    }


    private void initPaint() {
        //环
        Resources r = getResources();
        circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        circlePaint.setColor(Color.WHITE);
        circlePaint.setStrokeWidth(ViewUtils.Dp2Px(1));
        circlePaint.setStyle(Paint.Style.STROKE);

        //扫描
        sweepPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        sweepPaint.setStrokeCap(Paint.Cap.ROUND);
        sweepPaint.setStrokeWidth(ViewUtils.Dp2Px(2));
        // The gradient is centred on the origin, which is why onDraw translates to the view centre
        // first; the first five colours have a zero alpha byte, so the disc stays transparent
        // until the opaque colour at the sweep's end.
        sweepGradient = new SweepGradient(0f, 0f, new int[]{0xDCCEBA, 0xDCCEBA, 0xDCCEBA, 0xDCCEBA, 0xDCCEBA, 0xFFFFE4BD}, null);
        sweepPaint.setShader(sweepGradient);


    }



    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Uses the smaller offered size for both sides, whatever the measure mode.
        width = width < height ? width : height;
        setMeasuredDimension(width, width);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int centerX = getMeasuredWidth() / 2;
        int centerY = getMeasuredHeight() / 2;
        int radius = centerX < centerY ? centerX : centerY;

        //绘制扫描
        canvas.save();
        // onDraw requests no redraw itself, so the sweep only advances when the view is redrawn.
        degree = degree + 5;

        canvas.translate(centerX, centerY);
        // Adding 270 turns the gradient's start, which points along +x, to the top.
        canvas.rotate(degree + 270);
        canvas.drawCircle(0, 0, radius, sweepPaint);
        canvas.restore();


//       绘制静态环
        circlePaint.setAlpha(100);
        circlePaint.setStrokeWidth(ViewUtils.Dp2Px(1));
        canvas.drawCircle(centerX, centerY, radius, circlePaint);
        canvas.drawCircle(centerX, centerY, radius * 8 / 10, circlePaint);
        canvas.drawCircle(centerX, centerY, radius * 6 / 10, circlePaint);


    }
}
