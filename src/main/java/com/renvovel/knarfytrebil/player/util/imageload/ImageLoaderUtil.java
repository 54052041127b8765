/*
 * Gives the app one shared facade that forwards each loading, saving and cache call unchanged to a
 * strategy object, and the constructor always sets that strategy to the Glide implementation.
 * Callers reach it through getInstance, so switching loaders means changing only the constructor.
 */
package com.renvovel.knarfytrebil.player.util.imageload;

import android.content.Context;
import android.widget.ImageView;

public class ImageLoaderUtil {
    private BaseImageLoaderStrategy mStrategy;

    private static ImageLoaderUtil mInstance;

    /**
     * The constructor is public, so constructing the class directly yields separate instances
     * alongside the shared one.
     */
    public ImageLoaderUtil() {
        mStrategy = new GlideImageLoaderStrategy();
    }

    /**
     * Double-checked locking creates the instance lazily. The outer check skips the lock once the
     * instance exists, and the inner check stops two racing threads from both constructing one.
     */
    public static ImageLoaderUtil getInstance(){
        if (mInstance==null){
            synchronized (ImageLoaderUtil.class){
                if (mInstance==null){
                    mInstance = new ImageLoaderUtil();
                }
            }
        }
        return mInstance;
    }

    public void loadImage(String url, ImageView imageView,int errorResId){
        mStrategy.loadImage(url,imageView,errorResId);
    }


    public void loadCornerImage(String url,ImageView imageView,int cornerPx){
        mStrategy.loadCornerImage(url,imageView,cornerPx);
    }

    public void loadCornerImage(String url,ImageView imageView,int errorResId,int cornerPx){
        mStrategy.loadCornerImage(url,imageView,errorResId,cornerPx);
    }

    public void loadCircleImage(String url,ImageView imageView){
        mStrategy.loadCircleImage(url,imageView);
    }

    public void loadCircleImage(String url,ImageView imageView,int errorResId){
        mStrategy.loadCircleImage(url,imageView,errorResId);
    }

    public void loadCircleBorderImage(String url,ImageView imageView,int placeholderResId,float borderWidth,int borderColor){
        mStrategy.loadCircleBorderImage(url,imageView,placeholderResId,borderWidth,borderColor);
    }


    public void loadImage(String url, ImageView imageView){
        mStrategy.loadImage(url,imageView);
    }

    public void clearImageDiskCache(){
        mStrategy.clearImageDiskCache();
    }

    public long getCacheSize(){
        return mStrategy.getCacheSize();
    }

    public void saveImage(Context context,String url,String dirPath,String filename,ImageSaveListener listener){
        mStrategy.saveImage(context,url,dirPath,filename,listener);
    }
}
