// Stand-in for the JMessage IM SDK's EventNotificationContent (group event message, not rebuilt):
// a plain holder; the stand-in never delivers events.
package cn.jpush.im.android.api.content;

import java.util.List;

public class EventNotificationContent extends MessageContent {
    public enum EventNotificationType {
        group_member_added
    }

    private final EventNotificationType eventNotificationType;
    private final List<String> userNames;

    public EventNotificationContent(EventNotificationType type, List<String> userNames) {
        this.eventNotificationType = type;
        this.userNames = userNames;
    }

    public EventNotificationType getEventNotificationType() {
        return eventNotificationType;
    }

    public List<String> getUserNames() {
        return userNames;
    }
}
