// Stand-in for ShareSDK's Platform (a sign-in/share platform such as QQ or WeChat, not rebuilt): no
// platform client or server is reached. Nobody is ever signed in; asking for the user or sharing
// reports an error to the listener.
package cn.sharesdk.framework;

public class Platform {
    public static final int ACTION_USER_INFOR = 8;
    public static final int ACTION_SHARE = 9;
    public static final int SHARE_WEBPAGE = 4;

    private final String name;
    private final PlatformDb db = new PlatformDb();
    private PlatformActionListener listener;

    Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public PlatformDb getDb() {
        return db;
    }

    public boolean isAuthValid() {
        return false;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void SSOSetting(boolean disable) {
    }

    public void showUser(String account) {
        fail(ACTION_USER_INFOR, "not signed in");
    }

    public void share(ShareParams params) {
        fail(ACTION_SHARE, "share not available");
    }

    public void removeAccount() {
    }

    public void removeAccount(boolean removeCookie) {
    }

    private void fail(int action, String what) {
        if (listener != null) {
            listener.onError(this, action, new IllegalStateException(name + ": " + what));
        }
    }

    public static class ShareParams {
        public void setShareType(int shareType) {
        }

        public void setTitle(String title) {
        }

        public void setTitleUrl(String titleUrl) {
        }

        public void setText(String text) {
        }

        public void setImageUrl(String imageUrl) {
        }

        public void setUrl(String url) {
        }
    }
}
