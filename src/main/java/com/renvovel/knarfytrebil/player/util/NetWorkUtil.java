/*
 * Classifies the active connection from ConnectivityManager's NetworkInfo into one of five int
 * classes and turns that into a display label. getNetworkClass and getCurrentNetworkType use the
 * application context, so they can be called without a Context; isNetworkAvailable takes one.
 * getCurrentNetworkType calls getNetworkClass, which queries the active network a second time.
 */
package com.renvovel.knarfytrebil.player.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.renvovel.knarfytrebil.player.PlayApplication;

/**
 * Network state from the active connection.
 */
public class NetWorkUtil {
    /** getNetworkClass results. Mobile classes are 1..3; 5G counts as 3. */
    public static final int NETWORK_CLASS_UNKNOWN = 0;
    public static final int NETWORK_CLASS_2_G = 1;
    public static final int NETWORK_CLASS_3_G = 2;
    public static final int NETWORK_CLASS_4_G = 3;
    public static final int NETWORK_CLASS_WIFI = 4;

    /**
     * Null when the service is unavailable or no network is active; callers treat both as
     * disconnected.
     */
    private static NetworkInfo activeInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** True when some network is connected. */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = activeInfo(context);
        return info != null && info.isConnected();
    }

    /** Class of the active network: 0 none/unknown, 1 2G, 2 3G, 3 4G or newer, 4 Wi-Fi. */
    public static int getNetworkClass() {
        NetworkInfo info = activeInfo(PlayApplication.getContext());
        if (info == null || !info.isConnected()) {
            return NETWORK_CLASS_UNKNOWN;
        }
        // Wi-Fi is decided by type alone, before any mobile subtype is read.
        if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            return NETWORK_CLASS_WIFI;
        }
        // Other transports, such as Ethernet or Bluetooth tethering, are not classified and report
        // 0.
        if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
            return NETWORK_CLASS_UNKNOWN;
        }
        // Mobile subtypes map by generation; for example, HSPA gives 2 and LTE gives 3.
        switch (info.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return NETWORK_CLASS_2_G;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return NETWORK_CLASS_3_G;
            case TelephonyManager.NETWORK_TYPE_LTE:
            // IWLAN, mobile service carried over Wi-Fi, is grouped with LTE.
            case TelephonyManager.NETWORK_TYPE_IWLAN:
            case TelephonyManager.NETWORK_TYPE_NR:
                return NETWORK_CLASS_4_G;
            // Subtypes not listed, including ones added in later platform releases, read as
            // unknown even while connected.
            default:
                return NETWORK_CLASS_UNKNOWN;
        }
    }

    /** "Wi-Fi", "2G", "3G", "4G", or "无网络" when nothing is connected and "未知" otherwise. */
    public static String getCurrentNetworkType() {
        NetworkInfo info = activeInfo(PlayApplication.getContext());
        // Checked here as well, so "no connection" and "connected but unknown" get different
        // texts.
        if (info == null || !info.isConnected()) {
            return "无网络";
        }
        switch (getNetworkClass()) {
            case NETWORK_CLASS_WIFI:
                return "Wi-Fi";
            case NETWORK_CLASS_2_G:
                return "2G";
            case NETWORK_CLASS_3_G:
                return "3G";
            case NETWORK_CLASS_4_G:
                return "4G";
            default:
                return "未知";
        }
    }
}
