// Stand-in for ShareSDK's Platform (a sign-in/share platform such as QQ or WeChat, not rebuilt): no
// platform client or server is reached. Nobody is signed in unless the host handed the platform an
// account (ShareSDK.setSignedInUser, as the platform's own app would after its user agreed); asking
// for the user then completes with it, otherwise it reports an error; sharing always reports one.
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
        // Always false, even after showUser took a handed-back account, whereas in ShareSDK it is
        // true while a stored authorization is valid.
        return false;
    }

    public void setPlatformActionListener(PlatformActionListener listener) {
        this.listener = listener;
    }

    public void SSOSetting(boolean disable) {
    }

    public void showUser(String account) {
        String[] user = ShareSDK.signedInUser(name);
        if (user == null) {
            fail(ACTION_USER_INFOR, "not signed in");
            return;
        }
        db.userId = user[0];
        db.userName = user[1];
        db.userIcon = user[2];
        db.userGender = user[3];
        if (listener != null) {
            listener.onComplete(this, ACTION_USER_INFOR, new java.util.HashMap<>());
        }
    }

    public void share(ShareParams params) {
        fail(ACTION_SHARE, "share not available");
    }

    /**
     * Leaves the db fields set here, whereas ShareSDK clears the stored authorization.
     */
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
