/*
 * Writes a debug log line, logging a null message as "null".
 */
package com.renvovel.knarfytrebil.player.util;

import android.util.Log;

/**
 * Debug logging.
 */
public class LogUtils {

    public static void d(String tag, String msg) {
        Log.d(tag, msg == null ? "null" : msg);
    }
}
