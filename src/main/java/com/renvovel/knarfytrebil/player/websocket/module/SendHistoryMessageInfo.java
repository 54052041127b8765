/*
 * Payload that pairs a conversation id with a last message id, both longs that read 0 until set.
 * SendHistoryMessageModule carries it as its data.
 */
package com.renvovel.knarfytrebil.player.websocket.module;

public class SendHistoryMessageInfo {
    private long conversationId;
    private long lastMessageId;

    public long getConversationId() {
        return conversationId;
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    public long getLastMessageId() {
        return lastMessageId;
    }

    public void setLastMessageId(long lastMessageId) {
        this.lastMessageId = lastMessageId;
    }
}
