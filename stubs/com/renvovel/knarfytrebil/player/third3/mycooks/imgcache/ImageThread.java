// Small working replacement for the project's vendored image cache (ImageThread, background image load):
// takes the image from the file cache or downloads it there, decodes it, keeps it in the memory cache
// and posts it to the view.
package com.renvovel.knarfytrebil.player.third3.mycooks.imgcache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import com.renvovel.knarfytrebil.player.util.HttpUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Loads one image off the main thread: finds its cache file, downloads it into a .part file that
 * is renamed on success, decodes it (with imgminy and both sizes positive, at the largest
 * power-of-two shrink that keeps both sides at least the wanted size), stores it in MemoryCache
 * under view id plus url and posts it to the view; any failure just stops.
 */
public class ImageThread implements Runnable {

    private static OkHttpClient client;

    private final String url;
    private final ImageView imageView;
    private final int height;
    private final int width;
    private final boolean imgminy;

    /**
     * height and width are the wanted size; with imgminy the image is decoded shrunk towards that
     * size (a power-of-two step) instead of at full size.
     */
    public ImageThread(String url, ImageView imageView, int height, int width, boolean imgminy) {
        this.url = url;
        this.imageView = imageView;
        this.height = height;
        this.width = width;
        this.imgminy = imgminy;
    }

    @Override
    public void run() {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        File file = FileCache.getFile(url);
        if (file == null) {
            return;
        }
        if (!file.exists() && !download(file)) {
            return;
        }
        final Bitmap bitmap = decode(file);
        if (bitmap == null) {
            return;
        }
        MemoryCache.getIntance().put(String.valueOf(imageView.getId()) + url, bitmap);
        imageView.post(() -> imageView.setImageBitmap(bitmap));
    }

    private boolean download(File file) {
        File part = new File(file.getPath() + ".part");
        Request request = new Request.Builder().url(HttpUtil.resolve(url)).build();
        try (Response response = client().newCall(request).execute()) {
            ResponseBody body = response.body();
            if (!response.isSuccessful() || body == null) {
                return false;
            }
            try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                }
            }
            return part.renameTo(file);
        } catch (IOException | IllegalArgumentException e) {
            part.delete();
            return false;
        }
    }

    private Bitmap decode(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        if (imgminy && width > 0 && height > 0) {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            int sample = 1;
            while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
        }
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    private static synchronized OkHttpClient client() {
        if (client == null) {
            client = new OkHttpClient();
        }
        return client;
    }
}
