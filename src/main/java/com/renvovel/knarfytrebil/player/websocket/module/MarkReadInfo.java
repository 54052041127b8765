/*
 * Holds one conversation id and a list of message ids. The setter stores the given list itself,
 * not a copy, and it may be null.
 */
package com.renvovel.knarfytrebil.player.websocket.module;

import java.util.List;

/**
 * Payload of MarkReadMessage ("message/read"): the conversation and the ids of the messages just
 * read in it.
 */
public class MarkReadInfo {
    private long conversationId;

    private List<Long> messageIds;

    public long getConversationId() {
        return conversationId;
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    public List<Long> getMessageIds() {
        return messageIds;
    }

    public void setMessageIds(List<Long> messageIds) {
        this.messageIds = messageIds;
    }
}
