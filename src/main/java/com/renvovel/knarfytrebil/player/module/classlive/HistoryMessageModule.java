/*
 * Carries one page of course live history on BaseMessageModule through the inner
 * HistoryMessageInfo. That class bundles the message list with the paging fields a caller needs to
 * ask for the next page.
 */
package com.renvovel.knarfytrebil.player.module.classlive;

import com.renvovel.knarfytrebil.player.websocket.module.BaseMessageModule;

import java.util.List;

/**
 *
 * 课程id	courseId	long	Optional	true
 最小的直播群消息id	lastCourseLiveId		Optional	true
 是否还有更多消息(true表示没有)	hasMore	boolean	Optional	true
 用户id	selfUserId		Optional	true
 消息列表	list		Optional	true
 */

public class HistoryMessageModule extends BaseMessageModule {
    private HistoryMessageInfo data;

    public HistoryMessageInfo getData() {
        return data;
    }

    public void setData(HistoryMessageInfo data) {
        this.data = data;
    }

    /**
     * Non-static inner class, so direct construction needs an enclosing HistoryMessageModule, as
     * in module.new HistoryMessageInfo().
     */
    public class HistoryMessageInfo{
        /**
         * courseId is a long here, while PullHistoryMessageModule.Data and the other course
         * payloads use int, so copying it into those needs a narrowing cast.
         */
        private long courseId;
        /**
         * The smallest message id in this page; it matches the lastCourseLiveId field of
         * PullHistoryMessageModule.Data.
         */
        private long lastCourseLiveId;
        /**
         * The sense is inverted: true means no more messages remain, so a paging loop stops on
         * true rather than on false.
         */
        private boolean hasMore;
        private long selfUserId;
        /**
         * Holds LiveMessage elements and is null if never set, so check it before iterating.
         */
        private List<LiveMessage> list;

        public long getSelfUserId() {
            return selfUserId;
        }

        public void setSelfUserId(long selfUserId) {
            this.selfUserId = selfUserId;
        }

        public boolean isHasMore() {
            return hasMore;
        }

        public void setHasMore(boolean hasMore) {
            this.hasMore = hasMore;
        }

        public long getLastCourseLiveId() {
            return lastCourseLiveId;
        }

        public void setLastCourseLiveId(long lastCourseLiveId) {
            this.lastCourseLiveId = lastCourseLiveId;
        }

        public long getCourseId() {
            return courseId;
        }

        public void setCourseId(long courseId) {
            this.courseId = courseId;
        }

        public List<LiveMessage> getList() {
            return list;
        }

        public void setList(List<LiveMessage> list) {
            this.list = list;
        }
    }
}
