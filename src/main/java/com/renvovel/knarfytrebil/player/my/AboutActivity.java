/*
 * Runs the About screen. It shows a fixed version label and the combined image and video cache
 * size, and it routes taps to info pages, an update check or a cache clean. The update path chains
 * three steps. A GET of the version endpoint stores the download path in APK_URL, the confirm
 * dialog's callback starts MyTask, and MyTask writes the package to external storage. When the
 * task finishes, it opens the installer only if hasMatchingSignature accepts the file. Cache size
 * is read and cleared on an RxJava io thread and written into cache_size on the main thread, both
 * on open and after each clean.
 */
package com.renvovel.knarfytrebil.player.my;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.renvovel.knarfytrebil.player.PlayApplication;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.base.BaseActivity;
import com.renvovel.knarfytrebil.player.dialog.CommonDialog;
import com.renvovel.knarfytrebil.player.dialog.CustomWaitDialog;
import com.renvovel.knarfytrebil.player.module.VersionInfo;
import com.renvovel.knarfytrebil.player.module.my.VersionModule;
import com.renvovel.knarfytrebil.player.util.CacheUtil;
import com.renvovel.knarfytrebil.player.util.HttpUtil;
import com.renvovel.knarfytrebil.player.util.ResHandler;
import com.renvovel.knarfytrebil.player.util.ViewUtils;
import com.renvovel.knarfytrebil.player.util.imageload.ImageLoaderUtil;
import com.mob.mobapm.instrumentation.MobInstrumented;
import com.mob.mobapm.proxy.URLConnectionInstrumentation;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;

public class AboutActivity extends BaseActivity implements View.OnClickListener {
    private Intent intent = null;
    private TextView tvVersionCode;
    /**
     * Set from the version response before any download starts. MyTask reads it on its background
     * thread to build the download URL.
     */
    private String APK_URL;
    /**
     * Assigned by MyTask once the target file is created. onPostExecute treats null as "nothing
     * downloaded" and skips installing.
     */
    private File apkFile;
    /**
     * Created lazily on the first update check and reused for every later check.
     */
    private CommonDialog dialog;
    private TextView cache_size;
    private CustomWaitDialog waitDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        findViewById(R.id.rl_check_update).setOnClickListener(this);
        findViewById(R.id.rl_copyright).setOnClickListener(this);
        findViewById(R.id.rl_about_us).setOnClickListener(this);
        findViewById(R.id.rl_consult_call).setOnClickListener(this);
        tvVersionCode = (TextView) findViewById(R.id.tv_version);
        cache_size = (TextView) findViewById(R.id.cache_size);
        // The label is a fixed string and is not read from the package, so it must be edited by
        // hand for each release.
        tvVersionCode.setText("v4.2.9");
        showCacheSize();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_about_us :
                intent = new Intent(this, AboutUsActivity.class);
                startActivity(intent);
                break;
            case R.id.rl_check_update :
                // The wait dialog is created once and reused. The request's complete callback
                // dismisses it whether the check succeeds or fails.
                if (waitDialog == null) {
                    waitDialog = new CustomWaitDialog(this);
                }
                waitDialog.show();

                HttpUtil.httpGet("https://t-api.app.example/client2/v2/site/version", null, new ResHandler<VersionModule>() {
                    @Override
                    public void success(VersionModule module) {
                        // A code of 0 means the server returned version data. Any other code shows
                        // the server's message as a toast instead.
                        if (module.getCode() == 0) {
                            VersionInfo version = module.getData();
                            APK_URL = version.getFilename();

                            if (dialog == null) {
                                dialog = new CommonDialog();
                            }
                            // The installed build is compared against the constant 79. A server
                            // versioncode of 80 shows the update prompt, while 79 or lower shows
                            // the "already latest" toast.
                            if (79 < version.getVersioncode()) {
                                // The download starts only when the user confirms this dialog,
                                // which calls apkUpdate.
                                dialog.setCallBack((CommonDialog.CallBack) () -> apkUpdate());
                                dialog.setContent("最新版本已更新，是否立即更新?");
                                dialog.show(getSupportFragmentManager(), null);
                            } else {
                                ViewUtils.showMiddleToast("当前已为最新版本");
                            }

                        } else {
                            ViewUtils.showMiddleToast(module.getMsg());
                        }
                    }

                    @Override
                    public void complete() {
                        waitDialog.dismiss();
                    }
                });
                break;
            case R.id.rl_consult_call :
                // This local dialog shadows the dialog field, so a fresh dialog is built on each
                // tap and the update dialog is left untouched.
                CommonDialog dialog = new CommonDialog();
                dialog.setCallBack((CommonDialog.CallBack) () -> cleanCache());
                dialog.setContent("是否清理缓存？");
                dialog.show(getSupportFragmentManager(), null);
                // The cache label gets its own clean-on-tap listener only after this row has been
                // tapped once, and that listener cleans without asking for confirmation.
                cache_size.setOnClickListener(view -> {
                    cleanCache();
                });
                break;
            case R.id.rl_copyright :
                intent = new Intent(this, FunctionAboutUsActivity.class);
                intent.putExtra("type", 0);
                startActivity(intent);
                break;
            case R.id.backImage :
                finish();
                break;
        }

    }

    private ProgressDialog downloadDialog;
    private MyTask myTask;

    /**
     * Builds a horizontal progress dialog and then starts a new MyTask. The Cancel button reads
     * myTask when it is pressed, so the field is already set by the time the user can tap it.
     */
    public void apkUpdate() {
        downloadDialog = new ProgressDialog(this);
        downloadDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        downloadDialog.setMessage("正在下载更新");
        downloadDialog.setCanceledOnTouchOutside(false);
        downloadDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int i) {
                myTask.cancel(true);
            }
        });
        downloadDialog.show();
        myTask = new MyTask();
        myTask.execute();
    }

    @MobInstrumented
    private class MyTask extends AsyncTask<Void, Integer, Void> {

        @Override
        protected Void doInBackground(Void... params) {
            // "mounted" is the value of Environment.MEDIA_MOUNTED. Without mounted external
            // storage, nothing is downloaded and apkFile stays as it was.
            if ("mounted".equals(Environment.getExternalStorageState())) {
                try {
                    // APK_URL holds the path taken from the version response. HttpUtil.resolve
                    // turns it into the full URL that is opened here.
                    URL url = new URL(HttpUtil.resolve(APK_URL));
                    // 通过 url 建立一个 HttpURLConnection
                    HttpURLConnection conn = (HttpURLConnection) URLConnectionInstrumentation.openConnection(url.openConnection());
                    // 设置连接时间
                    conn.setConnectTimeout(100 * 1000);

                    // 得到数据的总长度
                    int length = conn.getContentLength();
                    // 获得返回的输入流
                    InputStream is = conn.getInputStream();

                    // The package is always written to the same file in a fixed directory, so each
                    // download overwrites the previous one.
                    File file = new File(Environment.getExternalStorageDirectory(), "xiaoyuanjia");
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    apkFile = new File(file, "xiaoyuanjia.apk");

                    FileOutputStream fos = new FileOutputStream(apkFile);
                    byte[] bytes = new byte[1024];
                    int len;
                    int current = 0;
                    while ((len = is.read(bytes)) != -1) {
                        // 如果任务取消
                        if (isCancelled()) {
                            // Returning after cancel(true) means AsyncTask calls onCancelled
                            // instead of onPostExecute, so no install is attempted.
                            return null;
                        }
                        fos.write(bytes, 0, len);
                        current = current + len;
                        // 长度未知或过小时不更新进度
                        if (length >= 100) {
                            // Percent is computed as bytes read divided by one hundredth of the
                            // total. For a length of 2,048,000, the divisor is 20,480, so
                            // 1,024,000 bytes read gives 50. A length under 100, including -1 for
                            // an unknown length, would make the divisor 0, so progress is skipped.
                            publishProgress(current / (length / 100));
                        }
                    }
                    is.close();
                    fos.flush();
                    fos.close();
                } catch (Exception e) {}
            } else {
                ViewUtils.showMiddleToast("请插入存储卡");
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the main thread with the percent published from doInBackground.
            downloadDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Any exception in the download ends it silently. The file is installed only if it
            // exists and its package name and signatures match the running app.
            downloadDialog.dismiss();
            if (apkFile == null || !hasMatchingSignature(apkFile)) {
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Uri uri = FileProvider.getUriForFile(PlayApplication.getContext(), "com.renvovel.knarfytrebil.player", apkFile);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
            }

            startActivity(intent);
        }

    }

    /**
     * 校验安装包的包名与签名与当前应用一致
     */
    private boolean hasMatchingSignature(File file) {
        PackageManager pm = getPackageManager();
        try {
            // Parses the downloaded archive with its signatures. The check fails if the archive
            // cannot be read, has no signatures, or declares a package name other than this app's.
            PackageInfo archive = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            if (archive == null || archive.signatures == null || archive.signatures.length == 0
                    || !getPackageName().equals(archive.packageName)) {
                return false;
            }
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            if (installed.signatures == null || installed.signatures.length == 0) {
                return false;
            }
            // Signatures are compared as sets, so their order does not matter. The check passes
            // only if the archive has exactly the same signatures as the installed app. Any
            // exception along the way yields false.
            return new HashSet<Signature>(Arrays.asList(installed.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 加载缓存大小
     */
    private void showCacheSize() {
        // Adds the image and video cache byte counts off the main thread, formats the total, and
        // then sets the label on the main thread.
        Observable.create(new ObservableOnSubscribe<String>() {
            @Override
            public void subscribe(ObservableEmitter<String> emitter) {
                long imageSize = ImageLoaderUtil.getInstance().getCacheSize();
                long videoSize = CacheUtil.getVideoCacheSizes();
                emitter.onNext(CacheUtil.getFormatSize(imageSize + videoSize));
                emitter.onComplete();
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<String>() {
            @Override
            public void accept(String s) {
                cache_size.setText(s);
            }
        });
    }

    /**
     * 清理缓存
     */
    private void cleanCache() {
        // Deletes both cache directories and then measures again. The label therefore shows
        // whatever remains after cleaning rather than a fixed zero.
        Observable.create((ObservableOnSubscribe<String>) emitter -> {
            CacheUtil.cleanGlideImageCacheDir();
            CacheUtil.cleanVideoCacheDir();
            long imageSize = ImageLoaderUtil.getInstance().getCacheSize();
            long videoSize = CacheUtil.getVideoCacheSizes();
            emitter.onNext(CacheUtil.getFormatSize(imageSize + videoSize));
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(s -> cache_size.setText(s));
    }
}
