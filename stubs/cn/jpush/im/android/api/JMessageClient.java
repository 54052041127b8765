// Stand-in for the JMessage IM SDK's JMessageClient (chat service, not rebuilt): no IM server is
// reached. Sign-in always answers "not signed in", so no conversation opens and no event arrives.
package cn.jpush.im.android.api;

import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.api.BasicCallback;

public class JMessageClient {
    public static final int NOT_SIGNED_IN = -1;
    private static final String NOT_SIGNED_IN_TEXT = "not signed in: no IM service";

    public static void login(String username, String password, BasicCallback callback) {
        if (callback != null) {
            callback.gotResult(NOT_SIGNED_IN, NOT_SIGNED_IN_TEXT);
        }
    }

    public static void logout() {
    }

    public static void exitGroup(long groupId, BasicCallback callback) {
        if (callback != null) {
            callback.gotResult(NOT_SIGNED_IN, NOT_SIGNED_IN_TEXT);
        }
    }

    public static void registerEventReceiver(Object receiver) {
    }

    public static void unRegisterEventReceiver(Object receiver) {
    }

    public static void setNotificationMode(int mode) {
    }

    public static void sendMessage(Message message) {
    }
}
