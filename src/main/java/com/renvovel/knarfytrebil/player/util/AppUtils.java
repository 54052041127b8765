/*
 * Static helpers that read a system service on each call and fall back to false or "" whenever a
 * service, network or task is missing. isWifiOn uses the application context from PlayApplication
 * while the others use the context passed in; the single-name isForeground wraps its name in a
 * one-item list and defers to the list form.
 */
package com.renvovel.knarfytrebil.player.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.renvovel.knarfytrebil.player.PlayApplication;

import java.util.Collections;
import java.util.List;

/**
 * Device and app state.
 */
public class AppUtils {

    /** The device's ANDROID_ID, "" when unavailable. */
    public static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Settings may return null for ANDROID_ID; mapping it to "" lets callers concatenate or
        // compare without a null check.
        return id == null ? "" : id;
    }

    /** True when the active network is Wi-Fi and connected. */
    public static boolean isWifiOn() {
        ConnectivityManager cm = (ConnectivityManager) PlayApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        // Only Wi-Fi counts: a connected mobile network, or Wi-Fi that is still connecting, gives
        // false.
        return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** True when the top activity of the current task is the named class. */
    public static boolean isForeground(Context context, String className) {
        return isForeground(context, Collections.singletonList(className));
    }

    /** True when the top activity of the current task is one of the named classes. */
    public static boolean isForeground(Context context, List<String> classNames) {
        if (context == null || classNames == null || classNames.isEmpty()) {
            return false;
        }
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return false;
        }
        // Asks for at most one task, the most recent, and compares only its top activity.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty()) {
            return false;
        }
        ComponentName top = tasks.get(0).topActivity;
        // Names must be fully qualified, as from SomeActivity.class.getName(); a simple name never
        // matches.
        return top != null && classNames.contains(top.getClassName());
    }
}
