// Stand-in for ShareSDK's PlatformDb (stored sign-in data, not rebuilt): nobody is signed in, so it
// holds no user.
package cn.sharesdk.framework;

public class PlatformDb {
    public String getUserId() {
        return null;
    }

    public String getUserName() {
        return null;
    }

    public String getUserIcon() {
        return null;
    }

    public String getUserGender() {
        return null;
    }
}
