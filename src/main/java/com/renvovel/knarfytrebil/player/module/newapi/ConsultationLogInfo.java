/*
 * Holds one page of conversation log results: the conversations in the list, a flag for whether
 * more remain to fetch, and the last-update timestamp, all read and written through plain
 * accessors with no checks.
 */
package com.renvovel.knarfytrebil.player.module.newapi;

import java.util.List;

public class ConsultationLogInfo {
    // 是否拉取下一个
    private boolean hasMore;
    // 上次更新时间戳
    private long lastUpdateAt;

    /**
     * setList stores the caller's reference as given, so the caller and this object share one
     * list.
     */
    private List<ConversationInfo> list;

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public long getLastUpdateAt() {
        return lastUpdateAt;
    }

    public void setLastUpdateAt(long lastUpdateAt) {
        this.lastUpdateAt = lastUpdateAt;
    }

    public List<ConversationInfo> getList() {
        return list;
    }

    public void setList(List<ConversationInfo> list) {
        this.list = list;
    }
}
