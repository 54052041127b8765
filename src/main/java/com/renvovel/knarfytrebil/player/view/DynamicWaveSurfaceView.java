/*
 * A transparent SurfaceView that animates three overlapping sine lines. The SurfaceHolder
 * callbacks drive its life: surfaceCreated starts a thread that draws a frame every FRAME_MS and
 * advances the phase. surfaceDestroyed or stopWave ends that thread through stopThread. The
 * stopped flag makes stopWave final, because a surface created later starts no new thread.
 */
package com.renvovel.knarfytrebil.player.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Moving sound-wave lines shown during a call. Drawing runs on its own thread from the moment the
 * surface exists until stopWave() is called or the surface goes away.
 */
public class DynamicWaveSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

    /**
     * 40 ms of sleep between frames, about 25 frames a second plus the drawing time.
     */
    private static final long FRAME_MS = 40;
    /**
     * Alpha falls from 0xCC to 0x44, ordered from strongest line to weakest as drawFrame uses
     * them.
     */
    private static final int[] WAVE_COLORS = {0xCCFFFFFF, 0x88FFFFFF, 0x44FFFFFF};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    /**
     * Volatile because the UI thread writes these flags while the draw thread reads running.
     */
    private volatile boolean running;
    private volatile boolean stopped;
    private Thread drawThread;
    /**
     * Only the draw thread touches phase, adding 0.25 radians each frame.
     */
    private float phase;

    public DynamicWaveSurfaceView(Context context) {
        this(context, null);
    }

    public DynamicWaveSurfaceView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DynamicWaveSurfaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        // Drawn above the window, so the translucent surface shows over other views rather than
        // behind them.
        setZOrderOnTop(true);
        getHolder().setFormat(PixelFormat.TRANSLUCENT);
        getHolder().addCallback(this);
    }

    /**
     * Ends the animation for good, e.g. when the call is over.
     */
    public void stopWave() {
        // Set before stopping, so a later surfaceCreated does not restart drawing.
        stopped = true;
        stopThread();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (stopped) {
            return;
        }
        running = true;
        drawThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Checked once per frame, so clearing running ends the loop after the current
                // frame at the latest.
                while (running) {
                    drawFrame();
                    try {
                        Thread.sleep(FRAME_MS);
                    } catch (InterruptedException e) {
                        // An interrupt from stopThread ends the thread at once instead of waiting
                        // for the next check.
                        return;
                    }
                }
            }
        }, "DynamicWave");
        drawThread.start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        stopThread();
    }

    private void stopThread() {
        running = false;
        Thread thread = drawThread;
        drawThread = null;
        // Skips the join when called on the draw thread itself, which would otherwise wait on
        // itself.
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
            try {
                // Waits at most 500 ms for the thread to finish its current frame before the
                // caller moves on.
                thread.join(500);
            } catch (InterruptedException ignored) {
                // Restores the interrupt flag on the calling thread, since catching the exception
                // cleared it.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Three sine lines of falling strength, shifted a little each frame.
     */
    private void drawFrame() {
        SurfaceHolder holder = getHolder();
        Canvas canvas = holder.lockCanvas();
        // lockCanvas returns null when the surface is not ready. This frame is then skipped and
        // the loop tries again after the sleep.
        if (canvas == null) {
            return;
        }
        try {
            // CLEAR wipes the last frame to full transparency, while drawing Color.TRANSPARENT in
            // the normal mode would leave the old lines.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
            int width = getWidth();
            float mid = getHeight() / 2f;
            float amplitude = getHeight() * 0.35f;
            for (int w = 0; w < WAVE_COLORS.length; w++) {
                paint.setColor(WAVE_COLORS[w]);
                // Amplitude is 35% of the height times 1, 0.7 and 0.4 for the three lines: on a
                // 200 px view that is 70, 49 and 28 px.
                float amp = amplitude * (1f - w * 0.3f);
                // Each line runs 0.8 radians ahead of the one before, so the lines do not lie on
                // top of each other.
                float shift = phase + w * 0.8f;
                path.reset();
                for (int x = 0; x <= width; x += 4) {
                    // The wave fades out towards both ends.
                    float edge = (float) Math.sin(Math.PI * x / Math.max(1, width));
                    // Two full sine periods across the width. Math.max(1, width) avoids a division
                    // by zero before the view has a size.
                    float y = mid + (float) (amp * edge * Math.sin(2 * Math.PI * x / Math.max(1, width) * 2 + shift));
                    if (x == 0) {
                        path.moveTo(x, y);
                    } else {
                        path.lineTo(x, y);
                    }
                }
                canvas.drawPath(path, paint);
            }
            phase += 0.25f;
        } finally {
            // In finally, so the canvas is unlocked and posted even if drawing throws.
            holder.unlockCanvasAndPost(canvas);
        }
    }
}
