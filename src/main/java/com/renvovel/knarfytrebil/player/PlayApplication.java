/*
 * Application subclass that sets up app-wide services at startup and holds process-wide state for
 * the rest of the app. The static block and attachBaseContext run before onCreate. onCreate then
 * starts crash reporting and push, seeds files on external storage and the image loader, and
 * registers lifecycle callbacks. Those callbacks count started activities. On each start outside
 * the splash and guide screens, and only for role "1", they read the clipboard for a #-delimited
 * code and show it in a dialog. Static getters expose the single instance, its context and a
 * lazily built video cache proxy.
 */
package com.renvovel.knarfytrebil.player;

import android.app.Activity;
import android.app.Application;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.fragment.app.FragmentActivity;
import androidx.multidex.MultiDex;

import cn.jpush.android.api.JPushInterface;

import com.danikula.videocache.HttpProxyCacheServer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.renvovel.knarfytrebil.player.R;
import com.renvovel.knarfytrebil.player.dialog.ClassCommandDialog;
import com.renvovel.knarfytrebil.player.login.PageGuideActivity;
import com.renvovel.knarfytrebil.player.login.SplashActivity;
import com.renvovel.knarfytrebil.player.util.FileUtils;
import com.renvovel.knarfytrebil.player.util.ScreenUtils;
import com.renvovel.knarfytrebil.player.view.MateHeadRefresh;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.footer.ClassicsFooter;
import com.tencent.bugly.crashreport.CrashReport;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PlayApplication extends Application {

    /**
     * Set in the constructor, so it is non-null once the system has created the Application; the
     * static getters read it.
     */
    static PlayApplication pa;
    /**
     * Built on the first getProxy call and reused after that.
     */
    private static HttpProxyCacheServer proxy;
    /**
     * Started activities minus stopped ones; zero means no activity is visible.
     */
    private int mActivityCount = 0;
    /**
     * Created the first time non-empty plain text is read from the clipboard, then reused for
     * later codes.
     */
    private ClassCommandDialog classCommandDialog;

    static {
        //设置全局的Header构建器
        SmartRefreshLayout.setDefaultRefreshHeaderCreator((context, layout) -> {
            // Registered in the static block, so it is in place as soon as the class loads, before
            // any screen inflates a refresh layout.
            return new MateHeadRefresh(context);
        });
        //设置全局的Footer构建器
        SmartRefreshLayout.setDefaultRefreshFooterCreator((context, layout) -> {
            //指定为经典Footer
            ClassicsFooter classicsFooter = new ClassicsFooter(context).setDrawableArrowSize(20);
            return classicsFooter;
        });
    }

    /**
     * The constructor runs before attachBaseContext and onCreate, so pa is already set when any
     * later code calls the static getters.
     */
    public PlayApplication() {
        pa = this;
    }


    public static PlayApplication getMyApplication() {
        return pa;
    }

    /**
     * Returns null before the Application exists; otherwise returns the application context, which
     * outlives any activity.
     */
    public static Context getContext() {
        if (pa != null)
            return pa.getApplicationContext();
        return null;
    }

    /**
     * The first call builds the server on the application context; later calls return that same
     * instance.
     */
    public static HttpProxyCacheServer getProxy() {
        if (proxy == null)
            proxy = new HttpProxyCacheServer(getContext());
        return proxy;
    }

    @Override
    public void onCreate() {
        // 字体缩放与系统字体大小设置无关
        DisplayMetrics dm = getResources().getDisplayMetrics();
        dm.scaledDensity = dm.density;
        super.onCreate();

        // Runs before the other startup steps, so errors they raise happen after crash reporting
        // is set up.
        CrashReport.initCrashReport(getApplicationContext(), "d8fa755ea7", false);
        JPushInterface.init(this);

        // Copies the seed files before any screen opens; copy failures are only printed and
        // startup goes on.
        initLive();
        // Universal Image Loader needs its configuration before any screen shows an image with it.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));

        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Counted before the early return, so splash and guide screens still count as
                // visible.
                mActivityCount++;
                if(activity instanceof SplashActivity || activity instanceof PageGuideActivity){
                    return;
                }
                // Only users whose stored role is "1" get the clipboard check; any exception from
                // it is printed and the activity still starts.
                if("1".equals(FileUtils.getRoleChoose())){
                    try {
                        fetchClipData(activity);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Pairs with the increment in onActivityStarted, so the count falls back to 0 once
                // every started activity has stopped.
                mActivityCount--;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        // On one device brand below API 28, only a TimeoutException thrown on the
        // FinalizerWatchdogDaemon thread is swallowed; every other crash goes to the handler
        // installed before this one.
        if("OPPO".equals(Build.BRAND) && Build.VERSION.SDK_INT < 28){
            // Captured before it is replaced, so the wrapper can pass crashes on to it.
            Thread.UncaughtExceptionHandler topUeh = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                if(!t.getName().equals("FinalizerWatchdogDaemon") || !(e instanceof TimeoutException)){
                    topUeh.uncaughtException(t, e);
                }
            });
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs in attachBaseContext, before onCreate, so classes in secondary dex files can load
        // during startup.
        MultiDex.install(base);
    }

    /**
     * Returns the live shared map, not a copy, so every caller reads and writes the same entries.
     */
    public Map<String, Object> getMap() {
        return map;
    }

    public Map<String, Object> map = new HashMap<>();

    /**
     * Creates the directory if it is absent, then copies each of the two assets into it only when
     * that file is missing, so files already there are kept.
     */
    private void initLive() {
        File dir = new File("/mnt/sdcard/TAOBAOPLAYER");
        if (!dir.exists()) {
            dir.mkdir();
        }
        File file = new File(dir, "videolist.txt");
        if (!file.exists()) {
            try {
                copyAssetsToSD("videolist.txt", file.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        file = new File(dir, "accesstoken.txt");
        if (!file.exists()) {
            try {
                copyAssetsToSD("accesstoken.txt", file.getAbsolutePath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 or 0; a 2500-byte asset takes writes of
     * 1024, 1024 and 452 bytes. Opening the output stream creates or truncates the target.
     */
    private void copyAssetsToSD(String srcFileName, String targetFileName) throws IOException {
        OutputStream outputStream = new FileOutputStream(targetFileName);
        InputStream inputStream = getAssets().open(srcFileName);
        byte[] buffer = new byte[1024];
        int length = inputStream.read(buffer);
        while (length > 0) {
            outputStream.write(buffer, 0, length);
            length = inputStream.read(buffer);
        }
        outputStream.flush();
        inputStream.close();
        outputStream.close();
    }

    public int getmActivityCount() {
        return mActivityCount;
    }

    public int getScreenWidth() {
        return ScreenUtils.getScreenWidth(this);
    }

    public int getScreenHeight() {
        return ScreenUtils.getScreenHeight(this);
    }

    /**
     * Reads the first clipboard item as plain text and skips clips that carry this app's own
     * share-command label. The text between the first pair of '#' marks goes to the dialog, e.g.
     * 'join #A1B2# now' shows 'A1B2'. Whether or not a code is found, the clipboard is then
     * emptied, so the same text is not offered again.
     */
    private void fetchClipData(Activity activity) {
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (cmb.hasPrimaryClip()) {
            ClipDescription primaryClipDescription = cmb.getPrimaryClipDescription();
            if (primaryClipDescription != null && primaryClipDescription.hasMimeType(ClipDescription.MIMETYPE_TEXT_PLAIN)
                    && !getString(R.string.shrare_command_label).equals(primaryClipDescription.getLabel())) {
                ClipData clipData = cmb.getPrimaryClip();
                if (clipData != null) {
                    ClipData.Item item = clipData.getItemAt(0);
                    if (item != null && !TextUtils.isEmpty(item.getText())) {
                        // The lookbehind and lookahead keep the '#' marks out of the match, and
                        // the lazy .*? stops at the next '#'; text with a single '#' finds
                        // nothing.
                        Pattern p = Pattern.compile("(?<=#).*?(?=#)");
                        Matcher mybuttonCodeMatcher = p.matcher(item.getText().toString());
                        if (classCommandDialog == null) {
                            classCommandDialog = new ClassCommandDialog();
                        }
                        if (mybuttonCodeMatcher.find()) {
                            // The dialog needs a support fragment manager, so an activity that is
                            // not a FragmentActivity shows nothing.
                            if (activity instanceof FragmentActivity) {
                                classCommandDialog.showDialog(((FragmentActivity) activity).getSupportFragmentManager(), mybuttonCodeMatcher.group());
                            }
                        }
                        //清除剪贴板
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            cmb.clearPrimaryClip();
                        } else {
                            // clearPrimaryClip exists only from API 28, so older versions get an
                            // empty clip with the share-command label; the label check above then
                            // skips it on the next start.
                            ClipData newClip = ClipData.newPlainText(this.getString(R.string.shrare_command_label), "");
                            cmb.setPrimaryClip(newClip);
                        }
                    }
                }
            }
        }
    }

}
