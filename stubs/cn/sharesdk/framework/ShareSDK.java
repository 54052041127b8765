// Stand-in for ShareSDK's ShareSDK (sign-in/share entry point, not rebuilt): hands out stand-in
// platforms. Nobody is signed in unless the host hands a platform the account its own app would
// return (setSignedInUser).
package cn.sharesdk.framework;

import android.app.Activity;
import android.content.Context;

public class ShareSDK {
    private static final java.util.Map<String, String[]> SIGNED_IN = new java.util.HashMap<>();

    /**
     * The account a platform's app hands back once its user agrees to sign in (gender "m", "f" or
     * other); a null userId signs that platform out again.
     */
    public static synchronized void setSignedInUser(String platform, String userId, String userName,
                                                    String userIcon, String gender) {
        if (userId == null) {
            SIGNED_IN.remove(platform);
        } else {
            SIGNED_IN.put(platform, new String[]{userId, userName, userIcon, gender});
        }
    }

    static synchronized String[] signedInUser(String platform) {
        return SIGNED_IN.get(platform);
    }

    public static void initSDK(Context context) {
    }

    public static void setConnTimeout(int timeout) {
    }

    public static void setReadTimeout(int timeout) {
    }

    public static void setActivity(Activity activity) {
    }

    public static Platform getPlatform(String name) {
        // Any non-null name gives a new platform here, even a name ShareSDK does not know, for
        // which the library gives null.
        return name == null ? null : new Platform(name);
    }

    public static Platform getPlatform(Context context, String name) {
        return getPlatform(name);
    }
}
