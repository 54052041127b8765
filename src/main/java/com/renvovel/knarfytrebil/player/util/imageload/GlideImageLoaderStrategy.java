/*
 * Implements the image loader contract on Glide. Each display method first checks that the view's
 * host Activity is alive, then builds RequestOptions with animation turned off and a placeholder
 * or shape transform added. Saving runs an RxJava chain that fetches the original image through
 * Glide's cache on an IO thread, copies it into the target folder, triggers a media scan and
 * reports to the listener on the main thread. Cache clearing follows Glide's thread rules for disk
 * and memory.
 */
package com.renvovel.knarfytrebil.player.util.imageload;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.renvovel.knarfytrebil.player.PlayApplication;
import com.renvovel.knarfytrebil.player.util.CacheUtil;
import com.renvovel.knarfytrebil.player.util.PhotoUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class GlideImageLoaderStrategy implements BaseImageLoaderStrategy {
    @Override
    public void loadImage(String url, ImageView imageView) {
        // Glide.with rejects a destroyed Activity, so the load is skipped instead of started.
        // Views whose context does not lead to an Activity, such as an application context, are
        // never loaded either.
        if (isDestroy(imageView)) return;
        Glide.with(imageView.getContext()).load(url)
                .apply(new RequestOptions()
                        .dontAnimate()
                        .placeholder(imageView.getDrawable())
                )
                .into(imageView);
    }

    @Override
    public void loadImage(String url, ImageView imageView, int errorResId) {
        if (isDestroy(imageView)) return;
        Glide.with(imageView.getContext()).load(url)
                .apply(new RequestOptions()
                .dontAnimate()
                .placeholder(errorResId)
        )
                .into(imageView);
    }

    @Override
    public void loadCornerImage(String url, ImageView imageView, int cornerPx) {
        if (isDestroy(imageView)) return;
        Glide.with(imageView.getContext()).load(url)
                .apply(new RequestOptions()
                        .dontAnimate()
                        .transform(new RoundedCorners(cornerPx))
                )
                .into(imageView);
    }

    @Override
    public void loadCornerImage(String url, ImageView imageView, int errorResId, int cornerPx) {
        if (isDestroy(imageView)) return;
        Glide.with(imageView.getContext()).load(url)
                .apply(new RequestOptions()
                        .dontAnimate()
                        .placeholder(errorResId)
                        .transform(new RoundedCorners(cornerPx))
                )
                .into(imageView);
    }

    @Override
    public void loadCircleImage(String url, ImageView imageView) {
        if (isDestroy(imageView)) return;
        Glide.with(imageView.getContext()).load(url)
                .apply(new RequestOptions()
                        .dontAnimate()
                        .transform(new CircleCrop())
                )
                .into(imageView);
    }

    @Override
    public void loadCircleImage(String url, ImageView imageView, int errorResId) {
        if (isDestroy(imageView)) return;
        RequestOptions requestOptions = new RequestOptions()
                .dontAnimate()
                .placeholder(errorResId)
                .transform(new CircleCrop());
        // TextUtils.isEmpty covers both null and an empty string. In that case the resource itself
        // is loaded with the same options, so it too passes through CircleCrop.
        if (TextUtils.isEmpty(url)){
            Glide.with(imageView.getContext()).load(errorResId)
                    .apply(requestOptions)
                    .into(imageView);
        }else {
            Glide.with(imageView.getContext()).load(url)
                    .apply(requestOptions)
                    .into(imageView);
        }

    }

    @Override
    public void loadCircleBorderImage(String url, ImageView imageView, int placeholderResId, float borderWidth, int borderColor) {
        if (isDestroy(imageView)) return;
        Glide.with(imageView.getContext()).load(url)
                .apply(new RequestOptions()
                        .placeholder(placeholderResId)
                        .transform(new GlideCircleTransform(borderWidth,borderColor))
                        .dontAnimate()
                )
                .into(imageView);

    }

    @Override
    public void saveImage(Context context, String url, String dirPath, String filename, ImageSaveListener listener) {
        Observable.create((ObservableOnSubscribe<String>) emitter -> {
            // A missing SD card or a null or empty url ends the stream with an error before any
            // download, and the listener receives it as onSaveFail.
            if (!PhotoUtils.isSDCardExsit()|| TextUtils.isEmpty(url)){
                emitter.onError(new Throwable("空地址"));
                return;
            }
            // downloadOnly(...).get() blocks until the original-size file is in Glide's cache,
            // which is why the chain subscribes on Schedulers.io(). An exception thrown here is
            // caught by Observable.create and delivered as onError, so the listener still hears
            // onSaveFail.
            File file = Glide.with(context).load(url)
                    .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL)
                    .get();
            InputStream is = null;
            OutputStream os = null;
            try {
                if (file == null || !file.exists())
                    emitter.onError(new Throwable("文件不存在"));
                else {
                    File folder = new File(dirPath);
                    if (!folder.exists()) {
                        folder.mkdir();
                    }
                    // The saved name is filename plus the suffix that PhotoUtils.getPicType
                    // derives from the cached file's path.
                    File thisFile = new File(folder, filename + PhotoUtils.getPicType(file.getAbsolutePath()));
                    is = new FileInputStream(file);
                    os = new FileOutputStream(thisFile);
                    byte[] buffer = new byte[1024];
                    int len = 0;
                    // read returns -1 at the end of the stream, which ends the loop, and each
                    // chunk of up to 1024 bytes is written with its exact length.
                    while ((len = is.read(buffer)) > 0) {
                        os.write(buffer, 0, len);
                    }
                    // The scan broadcast makes the new file visible to the media store and to
                    // gallery apps.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri uri = Uri.fromFile(thisFile);
                    intent.setData(uri);
                    context.sendBroadcast(intent);
                    emitter.onNext(thisFile.getAbsolutePath());
                }
            } catch (Exception e) {
                e.printStackTrace();
                emitter.onError(e);
            } finally {
                if (is != null) {
                    try {
                        is.close();
                        if (os != null) {
                            os.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // After an onError this onComplete is ignored by the emitter, so the observer sees
            // either onNext followed by onComplete or a single onError.
            emitter.onComplete();

        })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onSubscribe(Disposable d) {

                    }

                    @Override
                    public void onNext(String o) {
                        listener.onSaveSuccess();
                    }

                    @Override
                    public void onError(Throwable e) {
                        listener.onSaveFail();
                    }

                    @Override
                    public void onComplete() {

                    }
                });
    }

    @Override
    public void clearImageDiskCache() {
        try {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                // Glide requires clearDiskCache to run off the main thread, so on the main thread
                // a separate thread does the work and the method returns before it finishes.
                new Thread(() -> Glide.get(PlayApplication.getContext()).clearDiskCache()).start();
            } else {
                Glide.get(PlayApplication.getContext()).clearDiskCache();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void clearImageMemoryCache() {
        try {
            // Glide's clearMemory must run on the main thread; called from any other thread, this
            // method does nothing.
            if (Looper.myLooper() == Looper.getMainLooper()) { //只能在主线程执行
                Glide.get(PlayApplication.getContext()).clearMemory();
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public long getCacheSize() {
        try {
            return CacheUtil.getFolderSize(Glide.getPhotoCacheDir(PlayApplication.getContext()));
        }catch (Exception e){
            e.printStackTrace();
        }
        // Any failure while measuring the cache directory makes this return 0.
        return 0;
    }

    private boolean isDestroy(ImageView imageView){
        Activity activity = scanForActivity(imageView.getContext());
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /**
     * Unwraps ContextWrapper layers recursively until an Activity is found. A null context, or one
     * that is neither an Activity nor a wrapper, gives null.
     */
    private static Activity scanForActivity(Context context) {
        if (context == null) return null;
        if (context instanceof Activity) {
            return (Activity)context;
        } else if (context instanceof ContextWrapper) {
            return scanForActivity(((ContextWrapper)context).getBaseContext());
        }

        return null;
    }
}
