// Stand-in for ShareSDK's PlatformActionListener (sign-in/share result callback, not rebuilt): the
// stand-in calls onComplete for a handed-back account, else onError.
package cn.sharesdk.framework;

import java.util.HashMap;

public interface PlatformActionListener {
    void onComplete(Platform platform, int action, HashMap<String, Object> res);

    void onError(Platform platform, int action, Throwable throwable);

    void onCancel(Platform platform, int action);
}
