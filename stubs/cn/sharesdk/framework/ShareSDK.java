// Stand-in for ShareSDK's ShareSDK (sign-in/share entry point, not rebuilt): hands out stand-in
// platforms that never sign anyone in.
package cn.sharesdk.framework;

import android.app.Activity;
import android.content.Context;

public class ShareSDK {
    public static void initSDK(Context context) {
    }

    public static void setConnTimeout(int timeout) {
    }

    public static void setReadTimeout(int timeout) {
    }

    public static void setActivity(Activity activity) {
    }

    public static Platform getPlatform(String name) {
        return name == null ? null : new Platform(name);
    }

    public static Platform getPlatform(Context context, String name) {
        return getPlatform(name);
    }
}
