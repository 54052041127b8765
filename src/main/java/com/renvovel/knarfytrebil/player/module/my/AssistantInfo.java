/*
 * Message model whose equals and hashCode let a message from the server be matched, by messageId,
 * to one already held in a list or set.
 */
package com.renvovel.knarfytrebil.player.module.my;

/**
 * A message of the assistant chat. sender 1 is the user, 2 the assistant; messageType 1 text, 2
 * image, 3 other; createAt is in seconds; sendStatus 0 sent, 1 failed, 2 sending, 3 queued. Two
 * messages are equal when they carry the same server messageId; local ones (id 0) are only equal to
 * themselves.
 */
public class AssistantInfo {

    /**
     * No setter, so a message built on the device keeps 0 and counts as local under equals.
     */
    private long messageId;
    private int sender;
    private int messageType;
    private String content;
    private long createAt;
    private int sendStatus;
    /**
     * width and height start at 0 until set.
     */
    private int width;
    private int height;
    /**
     * Defaults to false; the setter decides on the device whether the row shows its time.
     */
    private boolean is_show_time;

    public int getSender() {
        return sender;
    }

    public void setSender(int sender) {
        this.sender = sender;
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

    public long getCreateAt() {
        return createAt;
    }

    public void setCreateAt(long createAt) {
        this.createAt = createAt;
    }

    public int getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public boolean isIs_show_time() {
        return is_show_time;
    }

    public void setIs_show_time(boolean is_show_time) {
        this.is_show_time = is_show_time;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // A local message, with id 0, matched nothing above except itself; a nonzero id here can
        // never equal another message's 0, so the id of o needs no separate check.
        if (!(o instanceof AssistantInfo) || messageId == 0) {
            return false;
        }
        return messageId == ((AssistantInfo) o).messageId;
    }

    @Override
    public int hashCode() {
        // Mirrors equals so that equal messages share a hash: server ids hash by value, for
        // example 42 hashes to 42, while local messages use identity so two unsent ones stay
        // separate keys.
        return messageId == 0 ? System.identityHashCode(this) : Long.valueOf(messageId).hashCode();
    }
}
