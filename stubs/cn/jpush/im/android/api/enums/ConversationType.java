// Stand-in for the JMessage IM SDK's ConversationType (single or group chat, not rebuilt): the
// values the app uses.
package cn.jpush.im.android.api.enums;

public enum ConversationType {
    single,
    group
}
