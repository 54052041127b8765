/*
 * One type serves as the wire form of a message and as the greenDAO entity stored in MESSAGE_INFO.
 * greenDAO builds loaded rows through the full constructor and writes them through the getters;
 * other code uses the no-arg constructor and the setters. The unique index on seqId,
 * conversationId and messageId makes the database reject a second row with the same three values
 * instead of storing a duplicate.
 */
package com.renvovel.knarfytrebil.player.websocket.module;

import org.greenrobot.greendao.annotation.Entity;
import org.greenrobot.greendao.annotation.Id;
import org.greenrobot.greendao.annotation.Index;

/**
 * One chat message, both as the server sends it and as a row of MESSAGE_INFO (see
 * MessageInfoDao). messageType 1 is text and 2 an image; status 0 unread, 1 read; sendStatus 3
 * queued, 2 sending, 1 failed, 0 done. is_show_time is set locally: the chat list shows a time
 * above this message.
 */
@Entity(indexes = {
        @Index(value = "seqId DESC,conversationId DESC,messageId DESC", unique = true)
})
public class MessageInfo {
    // Database row key, kept separate from messageId. It holds 0 until the row is inserted and the
    // key is assigned.
    @Id(autoincrement = true)
    private long id;

    private long conversationId;

    private long userId;

    // Message id from the message data; it is one of the three unique-index columns.
    private long messageId;

    private int messageType;

    private String content;

    // Read state; changing it here changes the stored row only once the entity is updated through
    // the DAO.
    private int status;

    // Send progress of this message; the chat list can show queued, sending, failed or done from
    // this value.
    private int sendStatus;

    private long createAt;

    // Sequence number within the conversation. It leads the unique index, in descending order, so
    // queries that sort by seqId descending can use the index.
    private long seqId;

    private boolean is_show_time;

    private int width;

    private int height;

    /**
     * Uploaded URL of an image message; content keeps the local path.
     */
    private String remoteUrl;

    /**
     * Argument order is the column order that MessageInfoDao.readEntity reads.
     */
    public MessageInfo(long id, long conversationId, long userId, long messageId,
            int messageType, String content, int status, int sendStatus, long createAt,
            long seqId, boolean is_show_time, int width, int height, String remoteUrl) {
        this.id = id;
        this.conversationId = conversationId;
        this.userId = userId;
        this.messageId = messageId;
        this.messageType = messageType;
        this.content = content;
        this.status = status;
        this.sendStatus = sendStatus;
        this.createAt = createAt;
        this.seqId = seqId;
        this.is_show_time = is_show_time;
        this.width = width;
        this.height = height;
        this.remoteUrl = remoteUrl;
    }

    // Leaves every number at 0, is_show_time false, and content and remoteUrl null.
    public MessageInfo() {
    }

    public long getId() {
        return this.id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getConversationId() {
        return this.conversationId;
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    public long getUserId() {
        return this.userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getMessageId() {
        return this.messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public int getMessageType() {
        return this.messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public String getContent() {
        return this.content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getSendStatus() {
        return this.sendStatus;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }

    public long getCreateAt() {
        return this.createAt;
    }

    public void setCreateAt(long createAt) {
        this.createAt = createAt;
    }

    public long getSeqId() {
        return this.seqId;
    }

    public void setSeqId(long seqId) {
        this.seqId = seqId;
    }

    /**
     * Getter name greenDAO uses for the is_show_time column.
     */
    public boolean getIs_show_time() {
        return this.is_show_time;
    }

    /**
     * Same value as getIs_show_time, under the name the chat list uses.
     */
    public boolean isIs_show_time() {
        return this.is_show_time;
    }

    public void setIs_show_time(boolean is_show_time) {
        this.is_show_time = is_show_time;
    }

    public int getWidth() {
        return this.width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return this.height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getRemoteUrl() {
        return this.remoteUrl;
    }

    public void setRemoteUrl(String remoteUrl) {
        this.remoteUrl = remoteUrl;
    }

    @Override
    public String toString() {
        // Debug text: content and remoteUrl are quoted, and is_show_time is not included.
        return "MessageInfo{" +
                "id=" + id +
                ", conversationId=" + conversationId +
                ", userId=" + userId +
                ", messageId=" + messageId +
                ", messageType=" + messageType +
                ", content='" + content + '\'' +
                ", status=" + status +
                ", sendStatus=" + sendStatus +
                ", createAt=" + createAt +
                ", seqId=" + seqId +
                ", width=" + width +
                ", height=" + height +
                ", remoteUrl='" + remoteUrl + '\'' +
                '}';
    }
}
