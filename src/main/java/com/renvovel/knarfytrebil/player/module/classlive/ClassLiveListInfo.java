package com.renvovel.knarfytrebil.player.module.classlive;

import com.renvovel.knarfytrebil.player.module.LiveInfo;

import java.util.List;

/**
 * 0 用户ID	selfId	long	Optional	true
 1 是否还有更多 true 没有	hasMore	boolean	Optional	true
 2                          	list	列表信息	Array nest Object	Optional	false
 3         最后id	lastId	long	Optional	true
 */

public class ClassLiveListInfo {
    private long selfId;
    /**
     * Primitive, so an unset value reads as false, the same as an explicit false.
     */
    private boolean hasMore;
    private long lastId;
    private List<ClassLiveItemInfo> list;
    /**
     * Kept apart from list and typed LiveInfo. Nothing here keeps the two lists in step or
     * non-null.
     */
    private List<LiveInfo> oldList;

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

    public List<ClassLiveItemInfo> getList() {
        return list;
    }

    public void setList(List<ClassLiveItemInfo> list) {
        this.list = list;
    }

    public List<LiveInfo> getOldList() {
        return oldList;
    }

    public void setOldList(List<LiveInfo> oldList) {
        this.oldList = oldList;
    }
}
