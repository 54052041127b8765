/*
 * Both compress overloads build a File list and hand it to compressAll, which runs each file
 * through compressFile on one new thread, in order, posting every result to the main looper.
 * compressFile reads the bounds, decodes with a power-of-two sample, scales down to MAX_SIDE if
 * still larger and writes a JPEG at QUALITY; on failure it returns the input file.
 */
package com.renvovel.knarfytrebil.player.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shrinks a picture for sending: at most MAX_SIDE px on its longer side, saved as JPEG in the
 * cache folder. Work runs on a background thread; the listener is called on the main thread with
 * the compressed file, or the original when it cannot be compressed.
 */
public class CompressPicture {
    private static final int MAX_SIDE = 1280;
    private static final int QUALITY = 80;

    /**
     * An inner class, so an instance needs an enclosing CompressPicture, e.g. picture.new
     * OnCompressCompleteListener() { ... }.
     */
    public abstract class OnCompressCompleteListener {
        public abstract void onComplete(File file);
    }

    public void compress(final Context context, final File file, final OnCompressCompleteListener listener) {
        compressAll(context, Collections.singletonList(file), listener);
    }

    /** Compresses each path in order; the listener is called once per picture. */
    public void compress(final Context context, final List<String> paths, final OnCompressCompleteListener listener) {
        List<File> files = new ArrayList<>();
        for (String path : paths) {
            // Null paths are dropped, so the listener may fire fewer times than paths has entries.
            if (path != null) {
                files.add(new File(path));
            }
        }
        compressAll(context, files, listener);
    }

    private void compressAll(final Context context, final List<File> files, final OnCompressCompleteListener listener) {
        // Only the application context reaches the worker thread, so the caller's activity is not
        // held while work runs.
        final Context app = context.getApplicationContext();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (File file : files) {
                    // One thread handles the files in turn and posts in turn, so results arrive in
                    // input order.
                    final File result = compressFile(app, file);
                    main.post(new Runnable() {
                        @Override
                        public void run() {
                            // A null listener is allowed; files are still compressed and written.
                            if (listener != null) {
                                listener.onComplete(result);
                            }
                        }
                    });
                }
            }
        }, "CompressPicture").start();
    }

    private static File compressFile(Context context, File file) {
        // A missing file is handed back as is, and null stays null, so the listener can receive
        // null.
        if (file == null || !file.exists()) {
            return file;
        }
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), bounds);
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return file;
        }
        int sample = 1;
        // Doubles the sample while one more halving still leaves the longer side at least
        // MAX_SIDE; e.g. 4000x3000: 4000/2 = 2000 gives 2, 4000/4 = 1000 stops, decoding about
        // 2000x1500, and a 2560 side stops at 2 with exactly 1280.
        while (Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= MAX_SIDE) {
            sample *= 2;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), opts);
        if (bitmap == null) {
            return file;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int longer = Math.max(w, h);
        // Sampling only reaches powers of two, so this exact scale finishes the job; e.g.
        // 2000x1500 times 0.64 gives 1280x960, while a longer side of 1280 or less keeps its size.
        if (longer > MAX_SIDE) {
            float scale = (float) MAX_SIDE / longer;
            Bitmap scaled = Bitmap.createScaledBitmap(bitmap, Math.round(w * scale), Math.round(h * scale), true);
            // createScaledBitmap can return the same object when the size is unchanged; recycling
            // it then would destroy the bitmap still in use.
            if (scaled != bitmap) {
                bitmap.recycle();
                bitmap = scaled;
            }
        }
        File dir = new File(context.getCacheDir(), "images");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File out = new File(dir, "compress_" + System.currentTimeMillis() + ".jpg");
        FileOutputStream os = null;
        try {
            os = new FileOutputStream(out);
            bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, os);
            os.flush();
            return out;
        } catch (IOException e) {
            e.printStackTrace();
            return file;
        } finally {
            // The bitmap is recycled after the write attempt on both the success and the failure
            // path.
            bitmap.recycle();
            if (os != null) {
                try {
                    os.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
