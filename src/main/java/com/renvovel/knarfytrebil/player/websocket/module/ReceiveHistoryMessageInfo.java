/*
 * A plain bean with no paging logic of its own. list stays null when it is never set, and hasMore
 * and lastMessageId default to false and 0.
 */
package com.renvovel.knarfytrebil.player.websocket.module;

import java.util.List;

/**
 * Payload of ReceiveHistoryMessageModule, used for both "message/history" and
 * "message/unread/list": one page of messages, whether more pages follow, and the last message id
 * to ask the next page from.
 */
public class ReceiveHistoryMessageInfo {
    private List<MessageInfo> list;

    private boolean hasMore;

    /**
     * A long, so ids beyond the int range fit. It reads 0 when the field is never set.
     */
    private long lastMessageId;

    public List<MessageInfo> getList() {
        return list;
    }

    public void setList(List<MessageInfo> list) {
        this.list = list;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public long getLastMessageId() {
        return lastMessageId;
    }

    public void setLastMessageId(long lastMessageId) {
        this.lastMessageId = lastMessageId;
    }
}
