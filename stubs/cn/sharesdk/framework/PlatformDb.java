// Stand-in for ShareSDK's PlatformDb (stored sign-in data, not rebuilt): holds the account the
// platform handed back (see ShareSDK.setSignedInUser); none unless one was handed back.
package cn.sharesdk.framework;

public class PlatformDb {
    String userId, userName, userIcon, userGender;

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserIcon() {
        return userIcon;
    }

    public String getUserGender() {
        return userGender;
    }
}
