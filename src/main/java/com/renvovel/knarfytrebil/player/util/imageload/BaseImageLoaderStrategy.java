/*
 * Declares the image operations callers can use without depending on a particular loader: plain,
 * rounded-corner, circular and bordered-circle loads into an ImageView, saving a remote image to a
 * folder with the result reported through a listener, and clearing or measuring the image cache.
 */
package com.renvovel.knarfytrebil.player.util.imageload;

import android.content.Context;
import android.widget.ImageView;

public interface BaseImageLoaderStrategy {
    void loadImage(String url, ImageView imageView,int errorResId);

    void loadImage(String url,ImageView imageView);

    void loadCornerImage(String url,ImageView imageView,int cornerPx);

    void loadCornerImage(String url,ImageView imageView,int errorResId,int cornerPx);

    void loadCircleImage(String url,ImageView imageView);

    void loadCircleImage(String url,ImageView imageView,int errorResId);

    void loadCircleBorderImage(String url,ImageView imageView,int placeholderResId,float borderWidth,int borderColor);

    void saveImage(Context context,String url,String dirPath,String filename,ImageSaveListener listener);

    void clearImageDiskCache();

    void clearImageMemoryCache();

    long getCacheSize();
}
