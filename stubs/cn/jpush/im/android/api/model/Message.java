// Stand-in for the JMessage IM SDK's Message (an IM message, not rebuilt): a plain holder.
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;

/**
 * Unlike JMessage's Message, this holds no sender, time or send status; ids come from one counter
 * starting at 1.
 */
public class Message {
    private static int lastId;

    private final int id;
    private final ContentType contentType;
    private final MessageContent content;
    private final Object targetInfo;
    private final ConversationType targetType;

    public Message(ContentType contentType, MessageContent content, Object targetInfo,
                   ConversationType targetType) {
        synchronized (Message.class) {
            this.id = ++lastId;
        }
        this.contentType = contentType;
        this.content = content;
        this.targetInfo = targetInfo;
        this.targetType = targetType;
    }

    public int getId() {
        return id;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public MessageContent getContent() {
        return content;
    }

    public Object getTargetInfo() {
        return targetInfo;
    }

    public ConversationType getTargetType() {
        return targetType;
    }
}
