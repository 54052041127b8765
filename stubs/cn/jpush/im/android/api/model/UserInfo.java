// Stand-in for the JMessage IM SDK's UserInfo (an IM user, not rebuilt): a plain holder.
package cn.jpush.im.android.api.model;

public class UserInfo {
    private final String userName;
    private final String nickname;

    public UserInfo(String userName, String nickname) {
        this.userName = userName;
        this.nickname = nickname;
    }

    public String getUserName() {
        return userName;
    }

    public String getNickname() {
        return nickname;
    }
}
