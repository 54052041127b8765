/*
 * Describes one conversation through plain accessors: its id, the viewing user's id, a sequence
 * number, the unread count, the update time, the members and the last message. Identity rests on
 * conversationId alone. equals and hashCode ignore every other field. Two instances with the same
 * id but different unread counts or last messages therefore compare equal, and they collapse to
 * one entry in a HashSet or as HashMap keys.
 */
package com.renvovel.knarfytrebil.player.module.newapi;

import com.renvovel.knarfytrebil.player.websocket.module.MessageInfo;

import java.util.List;
import java.util.Objects;

public class ConversationInfo {
    private long conversationId;
    private long selfUserId;
    private long seqId;
    private int unReadCount;
    private long updateAt;

    private List<ConsultationInfo> members;

    private MessageInfo lastMessage;

    public long getConversationId() {
        return conversationId;
    }

    public void setConversationId(long conversationId) {
        this.conversationId = conversationId;
    }

    public long getSelfUserId() {
        return selfUserId;
    }

    public void setSelfUserId(long selfUserId) {
        this.selfUserId = selfUserId;
    }

    public long getSeqId() {
        return seqId;
    }

    public void setSeqId(long seqId) {
        this.seqId = seqId;
    }

    public int getUnReadCount() {
        return unReadCount;
    }

    public void setUnReadCount(int unReadCount) {
        this.unReadCount = unReadCount;
    }

    public long getUpdateAt() {
        return updateAt;
    }

    public void setUpdateAt(long updateAt) {
        this.updateAt = updateAt;
    }

    public List<ConsultationInfo> getMembers() {
        return members;
    }

    public void setMembers(List<ConsultationInfo> members) {
        this.members = members;
    }

    public MessageInfo getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(MessageInfo lastMessage) {
        this.lastMessage = lastMessage;
    }

    /**
     * Uses instanceof rather than getClass, so a subclass instance with the same conversationId
     * also counts as equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (! (o instanceof ConversationInfo)) {
            return false;
        }
        ConversationInfo that = (ConversationInfo) o;
        return conversationId == that.conversationId;
    }

    /**
     * Hashes only conversationId so that it stays consistent with equals. Two objects with id 42
     * hash alike whatever their seqId or unReadCount.
     */
    @Override
    public int hashCode() {
        return Objects.hash(conversationId);
    }

    /**
     * Prints only the id and sequence number, for example ConversationInfo{conversationId=7,
     * seqId=3}. Members and the last message are left out.
     */
    @Override
    public String toString() {
        return "ConversationInfo{" +
                "conversationId=" + conversationId +
                ", seqId=" + seqId +
                '}';
    }
}
