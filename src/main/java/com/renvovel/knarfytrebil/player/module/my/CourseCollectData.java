/*
 * Holds one batch of CourseCollectInfo entries together with the fields used to ask for the next
 * batch.
 */
package com.renvovel.knarfytrebil.player.module.my;

import java.util.List;

public class CourseCollectData {

    private boolean hasMore;//是否还有更多
    private long lastId;//下一页游标值
    /**
     * selfId has no explanation here. As a long it defaults to 0 when unset, just as lastId
     * defaults to 0 and hasMore to false.
     */
    private long selfId;

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public long getLastId() {
        return lastId;
    }

    public void setLastId(long lastId) {
        this.lastId = lastId;
    }

    public long getSelfId() {
        return selfId;
    }

    public void setSelfId(long selfId) {
        this.selfId = selfId;
    }

    public List<CourseCollectInfo> getList() {
        return list;
    }

    public void setList(List<CourseCollectInfo> list) {
        this.list = list;
    }

    /**
     * list has no default, so getList returns null until setList is called, unlike the pre-filled
     * list in CollectModulePageCount.
     */
    private List<CourseCollectInfo> list;
}
