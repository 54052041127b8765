/*
 * Carries a history request on BaseMessageModule through the inner Data, which names a course, a
 * page size, a starting message id and a sort value.
 */
package com.renvovel.knarfytrebil.player.module.classlive;

import com.renvovel.knarfytrebil.player.websocket.module.BaseMessageModule;

public class PullHistoryMessageModule extends BaseMessageModule{
    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * Non-static inner class; build it with module.new Data(), then hand it to setData.
     */
    public class Data{
        private int courseId;
        /**
         * Page size with no bound check here; an unset value stays 0 and is passed on as it is.
         */
        private int limit;
        /**
         * Defaults to 0 when unset; it has the same name as HistoryMessageInfo's lastCourseLiveId,
         * which carries the smallest id of a page.
         */
        private long lastCourseLiveId;
        /**
         * Sort order is a raw int, and this class assigns no meaning to its values.
         */
        private int sort;

        public int getCourseId() {
            return courseId;
        }

        public void setCourseId(int courseId) {
            this.courseId = courseId;
        }

        public int getLimit() {
            return limit;
        }

        public void setLimit(int limit) {
            this.limit = limit;
        }

        public long getLastCourseLiveId() {
            return lastCourseLiveId;
        }

        public void setLastCourseLiveId(long lastCourseLiveId) {
            this.lastCourseLiveId = lastCourseLiveId;
        }

        public int getSort() {
            return sort;
        }

        public void setSort(int sort) {
            this.sort = sort;
        }
    }
}
