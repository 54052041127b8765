/*
 * Shows a remote image in an ImageView through a memory cache, loading it in the background on a
 * miss. The cache key is the view's id followed by the URL, so a view with id 5 looks up "5" plus
 * the URL, and one URL shown in views with different ids is cached once per view. On a miss, an
 * ImageThread goes to the shared ThreadPool and the loading drawable is shown until the thread
 * sets the bitmap.
 */
package com.renvovel.knarfytrebil.player.third3.mycooks.imgcache;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.renvovel.knarfytrebil.player.R;

public class ImageLoader {
	public static final int stub_id = R.drawable.common_loading;

	public static void DisplayImage(String url, ImageView imageView, int height, int width, boolean imgminy) {
		int imgid = imageView.getId();
		Bitmap bitmap = (Bitmap) MemoryCache.getIntance().get(String.valueOf(imgid) + url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			ThreadPool.getExecutorService().submit(new ImageThread(url, imageView, height, width, imgminy));
			imageView.setImageResource(stub_id);
		}
	}

	/**
	 * Passes the layout params' height and width through unchanged, so a MATCH_PARENT or
	 * WRAP_CONTENT view sends those negative constants as the size.
	 */
	public static void DisplayImage(String url, ImageView imageView) {
		ViewGroup.LayoutParams para = imageView.getLayoutParams();
		DisplayImage(url, imageView, para.height, para.width, false);
	}

	public static void DisplayListImage(String url, ImageView imageView) {
		DisplayImage(url, imageView, 70, 70, false);
	}

	/**
	 * Empties both the memory and the file cache, so later calls must load every image again.
	 */
	public static void clearCache() {
		MemoryCache.clear();
		FileCache.clear();
	}
}
