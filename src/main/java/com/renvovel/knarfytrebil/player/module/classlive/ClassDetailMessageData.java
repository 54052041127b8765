package com.renvovel.knarfytrebil.player.module.classlive;

import java.util.List;

/**
 * 课程id	courseId	integer	Optional	true
 课程直播消息列表 list	list	简单实体列表	Optional	true
 最后一条消息id	lastId	long	Optional	true
 是否还有更多数据 true没有	hasMore	boolean	Optional	true
 自己userId	selfUserId	long	Optional	true

 */

public class ClassDetailMessageData {
    private int courseId;
    private long selfUserId;
    private long lastId;
    private boolean hasMore;
    /**
     * Stored and returned as the same reference, so callers share it and can change it.
     */
    private List<ClassDetailMessage> list;
    /**
     * Not in the field list above and never derived from list. setList leaves it unchanged, so it
     * can differ from list.size().
     */
    private int listCount;
    public long getSelfUserId() {
        return selfUserId;
    }

    public void setSelfUserId(long selfUserId) {
        this.selfUserId = selfUserId;
    }

    public int getCourseId() {
        return courseId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public long getLastId() {
        return lastId;
    }

    public void setLastId(long lastId) {
        this.lastId = lastId;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public List<ClassDetailMessage> getList() {
        return list;
    }

    public void setList(List<ClassDetailMessage> list) {
        this.list = list;
    }

    public int getListCount() {
        return listCount;
    }

    public void setListCount(int listCount) {
        this.listCount = listCount;
    }
}
