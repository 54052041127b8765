/*
 * A plain Serializable holder with no logic: every field is 0 or null until set, and the receiver
 * reads back exactly what the sender stored.
 */
package com.renvovel.knarfytrebil.player.websocket;

import java.io.Serializable;

/**
 * What IMActivity needs to open a conversation, passed as the "iMActivityInfo" extra: the other
 * member's avatar, name and online state, the conversation, its last seqId and the own user id.
 */
public class IMActivityInfo implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized instances readable while the field set stays
     * compatible.
     */
    private static final long serialVersionUID = 1L;

    private String avatar;

    private String name;

    /**
     * Stored as an int rather than a boolean; this class gives no meaning to its values.
     */
    private int isOnline;

    private long conversationId;

    /**
     * Last known sequence number of the conversation, the same kind of value that MessageInfo
     * stores per message.
     */
    private long seqId;

    private long userId;

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getIsOnline() {
        return isOnline;
    }

    public void setIsOnline(int isOnline) {
        this.isOnline = isOnline;
    }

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

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }
}
