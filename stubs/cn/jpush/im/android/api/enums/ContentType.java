// Stand-in for the JMessage IM SDK's ContentType (kind of message content, not rebuilt): the
// values the app and the stand-in use.
package cn.jpush.im.android.api.enums;

public enum ContentType {
    text,
    custom,
    eventNotification
}
