/*
 * A plain bean for an outgoing chat message. Nothing here generates seqId, so the sender sets it
 * for each message, and the echoed ack can match only one stored row if the value is not reused
 * within the conversation.
 */
package com.renvovel.knarfytrebil.player.websocket.module;

/**
 * Payload of SendMessage ("message/send"). seqId is the client's sequence number; the server
 * echoes it with conversationId in the ack so the stored row can be found.
 */
public class SendMessageInfo {
    private long conversationId;

    private long seqId;

    /**
     * messageType is an int code not defined here; it and content are carried exactly as given.
     */
    private int messageType;

    private String content;

    public long getConversationId() {
        return conversationId;
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    public long getSeqId() {
        return seqId;
    }

    public void setSeqId(long seqId) {
        this.seqId = seqId;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}
