// Stand-in for the JPush SDK's NotificationMessage (a pushed notification, not rebuilt): never
// delivered by the stand-in.
package cn.jpush.android.api;

public class NotificationMessage {
    public String notificationExtras;
}
