/*
 * Mutable holder for four long values (a conversation id, a sequence id, a message id and a
 * creation value), set and read through plain accessors. ACKMessage carries one as its data
 * payload, and every field reads 0 until set.
 */
package com.renvovel.knarfytrebil.player.websocket.module;

public class ACKInfo {
    private long conversationId;

    private long seqId;

    private long messageId;

    private long createAt;

    public long getConversationId() {
        return this.conversationId;
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    public long getSeqId() {
        return this.seqId;
    }

    public void setSeqId(long seqId) {
        this.seqId = seqId;
    }

    public long getMessageId() {
        return this.messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public long getCreateAt() {
        return this.createAt;
    }

    public void setCreateAt(long createAt) {
        this.createAt = createAt;
    }
}
