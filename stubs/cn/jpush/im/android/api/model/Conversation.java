// Stand-in for the JMessage IM SDK's Conversation (a chat, not rebuilt): builds local messages
// only; nothing is sent anywhere.
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;

import java.util.Map;

public class Conversation {
    private final GroupInfo groupInfo;

    private Conversation(GroupInfo groupInfo) {
        this.groupInfo = groupInfo;
    }

    /**
     * Builds a new conversation each call, whereas JMessage returns the stored local one for the
     * group if present.
     */
    public static Conversation createGroupConversation(long groupId) {
        return new Conversation(new GroupInfo(groupId));
    }

    public Object getTargetInfo() {
        return groupInfo;
    }

    public Message createSendTextMessage(String text) {
        return new Message(ContentType.text, new TextContent(text), groupInfo, ConversationType.group);
    }

    public Message createSendCustomMessage(Map<String, String> values) {
        MessageContent content = new MessageContent();
        content.setExtras(values);
        return new Message(ContentType.custom, content, groupInfo, ConversationType.group);
    }
}
