// Stand-in for CSipSimple's Log (logging helper of the SIP library, not rebuilt): hands on to
// android.util.Log.
package com.csipsimple.utils;

public class Log {
    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }
}
