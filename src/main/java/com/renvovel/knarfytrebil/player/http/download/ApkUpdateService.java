/*
 * Downloads an APK from the URL in the start intent, shows progress in an ongoing notification and
 * launches the package installer when done. onStartCommand names the target file and calls
 * download, which enqueues an OkHttp call whose network interceptor is handed the listener; the
 * listener turns byte counts into a percentage in lastProgress and posts DOWNLOAD to mHandler. On
 * the main looper the handler redraws the notification and calls installApk at 100. Every failure
 * posts DOWNLOAD_ERROR instead, and both routes end in cancerNotification, which cancels the call,
 * removes the notification and stops the service.
 */
package com.renvovel.knarfytrebil.player.http.download;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.FileProvider;

import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.NotificationUtils;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.BufferedSink;
import okio.Okio;

public class ApkUpdateService extends Service {
    private final String TAG = getClass().getSimpleName();
    private NotificationManager manager;
    private Notification notif;
    /**
     * Serves as the notification channel ID in string form, both when creating the channel and
     * when building the notification, so the two always match.
     */
    private int channelId = 1;
    public static final String REQUEST_URL_DATA = "REQUEST_URL_DATA";
    private int manageId = 111;
    /**
     * APKs are saved in a fixed folder on external storage, which is created on first use.
     */
    private File fileDir = new File(Environment.getExternalStorageDirectory() + File.separator + "xiaoyuanjia");
    /**
     * Holds the last whole percentage reported; it is written on the download thread and read by
     * mHandler when it handles DOWNLOAD.
     */
    private int lastProgress ;
    private static final int DOWNLOAD = 1;
    private static final int DOWNLOAD_ERROR = 2;
    private Call downLoadcall;
    private File file;

    @Override
    public void onCreate() {
        super.onCreate();
        manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android O on; on earlier releases the builder ignores the
        // channel ID.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationUtils.getInstance().createNotificationChannel(String.valueOf(channelId), getPackageName(), NotificationManager.IMPORTANCE_LOW);
        }
        notif = new NotificationCompat.Builder(this, String.valueOf(channelId))
                .setSmallIcon(R.mipmap.app_logo)
                .setOnlyAlertOnce(true)
                .setOngoing(true)//拖不掉
                .setDefaults(8)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only one download is started per service instance
        if (file == null && intent != null) {
            // file stays set for the life of this instance, so any later start that reaches this
            // instance is ignored.
            String requestData = intent.getStringExtra(REQUEST_URL_DATA);
            if (!TextUtils.isEmpty(requestData)) {
                if (!fileDir.exists()) {
                    fileDir.mkdirs();
                }
                // The name is the text after the last '/', so .../files/app-2.apk gives app-2.apk;
                // with no '/', lastIndexOf returns -1 and the whole string is used.
                String fileName = requestData.substring(requestData.lastIndexOf('/') + 1);
                file = new File(fileDir, fileName);
                download(file, requestData, new DownloadListener() {
                    @Override
                    public void onDownLoadProgress(ProgressInfo progressInfo) {
                        // Float division keeps the fraction: 5,000,000 of 20,000,000 bytes gives
                        // 0.25, which times 100 is 25, whereas integer division would give 0 until
                        // the end.
                        int progress = (int) ((float)progressInfo.mCurrentLength / progressInfo.mContentLength *100);

                        // Posting only on a change limits the handler to one message per new
                        // percent instead of one per read.
                        if (progress != lastProgress) {
                            mHandler.sendEmptyMessage(DOWNLOAD);
                        }


                        lastProgress = progress;
                    }

                    @Override
                    public void onDownLoadGetContentLengthFail(ProgressInfo progressInfo){
                        // Queued progress updates are dropped so the handler acts on the error
                        // without redrawing progress first.
                        mHandler.removeMessages(DOWNLOAD);
                        mHandler.sendEmptyMessage(DOWNLOAD_ERROR);
                    }
                });
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Created while the service is constructed, so it runs on the main thread's looper; network
     * callbacks post here rather than touching the notification themselves.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            switch (msg.what) {
                case DOWNLOAD:

                    // A fresh RemoteViews is built for each update, and lastProgress is read when
                    // the message is handled, so it may already be newer than when it was posted.
                    notif.contentView = new RemoteViews(getPackageName(), R.layout.layout_update_notification);
                    notif.contentView.setProgressBar(R.id.content_view_progress, 100, lastProgress, false);

                    // At 100 the notification is not re-posted, because installApk ends by
                    // cancelling it and stopping the service.
                    if(lastProgress == 100){
                        notif.contentView.setTextViewText(R.id.content_view_text1, "下载完成！");
                        if (file != null) {
                            installApk(file);
                        }

                    } else {
                        notif.contentView.setTextViewText(R.id.content_view_text1, "正在更新下载...  " + lastProgress + "%");
                        manager.notify(manageId, notif);
                    }


                    break;
                case DOWNLOAD_ERROR:
                    cancerNotification();

                    break;
            }
        }
    };

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Started-only service; binding is not supported.
        return null;
    }

    /**
     *
     * @param file 下载之后存放路径
     * @param url 下载地址
     * @param downloadListener 下载监听
     *
     */
    public void download(final File file, String url, final DownloadListener downloadListener){
        //发起网络请求
        Request request = new Request.Builder()
                .url(HttpUtil.resolve(url))
                .build();
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // Level NONE makes the logging interceptor produce no output.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.NONE);
        // Connect, read and write timeouts are each 30 seconds, and DownloadInterceptor, added as
        // a network interceptor, receives the listener that drives progress.
        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(30L, TimeUnit.SECONDS)
                .readTimeout(30L, TimeUnit.SECONDS)
                .writeTimeout(30L, TimeUnit.SECONDS)
                .addInterceptor(loggingInterceptor)
                .addNetworkInterceptor(new DownloadInterceptor(downloadListener))
                .build();
        downLoadcall = okHttpClient.newCall(request);


        // enqueue runs these callbacks on an OkHttp worker thread, so they only post messages to
        // mHandler.
        downLoadcall.enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mHandler.removeMessages(DOWNLOAD);
                mHandler.sendEmptyMessage(DOWNLOAD_ERROR);
            }

            @Override
            public void onResponse(Call call, Response response) {
                if(response.isSuccessful()){
                    BufferedSink bufferedSink = null;
                    try {
                        bufferedSink = Okio.buffer(Okio.sink(file));
                        // writeAll copies the body source into the file until the source is
                        // exhausted.
                        bufferedSink.writeAll(response.body().source());

                        bufferedSink.flush();
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A failed write leaves a partial APK, so the file is deleted before the
                        // error is reported.
                        file.delete();
                        mHandler.removeMessages(DOWNLOAD);
                        mHandler.sendEmptyMessage(DOWNLOAD_ERROR);
                    } finally {
                        // Closing in finally releases the file on both success and failure; close
                        // errors are only logged.
                        if (bufferedSink != null) {
                            try {
                                bufferedSink.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }
            }
        });
    }
    private void installApk( File file) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {         //判读版本是否在7.0以上
                // getUriForFile throws if the file lies outside the provider's configured paths,
                // which leads to the catch below.
                Uri apkUri = FileProvider.getUriForFile(getApplicationContext(), getPackageName(), file);  //在AndroidManifest中的android:authorities值
                // Read permission lets the installer open the content URI, and NEW_TASK is needed
                // to start an activity from a service context.
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            startActivity(intent);
        }catch (Exception e) {
            // If the installer cannot be launched the APK is deleted, so a later start downloads
            // it again.
            if(file != null) {
                file.delete();
            }
        }
        // Runs whether or not the installer started, so the service stops right after handing off.
        cancerNotification();
    }

    /**
     * Shared by the completion and error paths; cancelling a call that has already finished has no
     * effect.
     */
    private void cancerNotification() {
        if(downLoadcall != null) {
            downLoadcall.cancel();
        }
        manager.cancel(manageId);
        stopSelf();
    }


    @Override
    public void onDestroy() {
        // Drops queued messages so that none reaches the notification or installApk after the
        // service is destroyed.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
