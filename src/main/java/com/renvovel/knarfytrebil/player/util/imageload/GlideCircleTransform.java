/*
 * A Glide bitmap transformation that cuts the largest centred square from the source and draws it
 * as a disc inset by the border width. It then strokes a coloured ring around that disc. The
 * border width arrives in dp and is turned into px once, using the system density. equals,
 * hashCode and updateDiskCacheKey all use the dp width and the colour, so two instances with the
 * same values share memory and disk cache entries.
 */
package com.renvovel.knarfytrebil.player.util.imageload;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;

/**
 * Circle crop (centre square) with a ring of borderWidth dp in borderColor around it.
 */
public class GlideCircleTransform extends BitmapTransformation {
    /**
     * Fixed identity string mixed into hashCode and the disk cache key.
     */
    private static final String ID = "com.renvovel.knarfytrebil.player.util.imageload.GlideCircleTransform";

    private final float borderWidthDp;
    private final int borderColor;
    private final float borderWidthPx;

    public GlideCircleTransform(float borderWidth, int borderColor) {
        this.borderWidthDp = borderWidth;
        this.borderColor = borderColor;
        // System resources give the screen density without a Context. For example, 2 dp at density
        // 3 is 6 px.
        this.borderWidthPx = borderWidth * Resources.getSystem().getDisplayMetrics().density;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        int size = Math.min(toTransform.getWidth(), toTransform.getHeight());
        // These offsets centre the square: a 300x200 source gives size 200, x = 50 and y = 0.
        int x = (toTransform.getWidth() - size) / 2;
        int y = (toTransform.getHeight() - size) / 2;
        Bitmap result = pool.get(size, size, Bitmap.Config.ARGB_8888);
        // Set because the corners outside the circle must stay transparent. ARGB_8888 can hold
        // that alpha.
        result.setHasAlpha(true);
        Canvas canvas = new Canvas(result);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        if (x != 0 || y != 0) {
            android.graphics.Matrix m = new android.graphics.Matrix();
            // Shifting the shader by the offsets puts the centre of the source square under the
            // circle's centre.
            m.setTranslate(-x, -y);
            shader.setLocalMatrix(m);
        }
        paint.setShader(shader);
        float r = size / 2f;
        // The image disc stops at the ring's inner edge, at radius r minus the border width.
        canvas.drawCircle(r, r, r - borderWidthPx, paint);

        if (borderWidthPx > 0) {
            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setStyle(Paint.Style.STROKE);
            border.setColor(borderColor);
            border.setStrokeWidth(borderWidthPx);
            // A stroke is centred on its path, so radius r - w/2 puts the w-wide ring between r -
            // w and r, just inside the bitmap.
            canvas.drawCircle(r, r, r - borderWidthPx / 2f, border);
        }
        // Detaches the canvas from the result bitmap before the bitmap is handed back.
        canvas.setBitmap(null);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof GlideCircleTransform)) {
            return false;
        }
        GlideCircleTransform other = (GlideCircleTransform) o;
        return other.borderWidthDp == borderWidthDp && other.borderColor == borderColor;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() * 31 * 31 + Float.floatToIntBits(borderWidthDp) * 31 + borderColor;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID.getBytes(Charset.forName("UTF-8")));
        // 8 bytes: 4 for the float width, then 4 for the colour int, so a change in either gives a
        // new key.
        messageDigest.update(ByteBuffer.allocate(8).putFloat(borderWidthDp).putInt(borderColor).array());
    }
}
