// Stand-in for the JMessage IM SDK's BasicCallback (result callback, not rebuilt): code 0 means
// success.
package cn.jpush.im.api;

public abstract class BasicCallback {
    public abstract void gotResult(int responseCode, String responseMessage);
}
