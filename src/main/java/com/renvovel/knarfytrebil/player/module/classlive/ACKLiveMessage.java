/*
 * Carries an ACKInfo payload on a BaseMessageModule, naming a course, a reply and a course live
 * entry by id.
 */
package com.renvovel.knarfytrebil.player.module.classlive;

import com.renvovel.knarfytrebil.player.websocket.module.BaseMessageModule;

public class ACKLiveMessage extends BaseMessageModule {
    private ACKInfo data;

    public ACKInfo getData() {
        return data;
    }

    public void setData(ACKInfo data) {
        this.data = data;
    }

    /**
     * This is a non-static inner class, so each instance is tied to an enclosing ACKLiveMessage
     * and cannot be built without one.
     */
    public class ACKInfo{
        /**
         * courseId is an int while the other two ids are long, so only those two get the wider
         * range.
         */
        private int courseId;
        private long replyId;
        private long courseLiveId;

        public int getCourseId() {
            return courseId;
        }

        public void setCourseId(int courseId) {
            this.courseId = courseId;
        }

        public long getReplyId() {
            return replyId;
        }

        public void setReplyId(long replyId) {
            this.replyId = replyId;
        }

        public long getCourseLiveId() {
            return courseLiveId;
        }

        public void setCourseLiveId(long courseLiveId) {
            this.courseLiveId = courseLiveId;
        }
    }
}
