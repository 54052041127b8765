/*
 * Builds the send socket request: create the outer message, create a Data through it, fill in the
 * course, content, type and optional reply id, then attach the Data with setData.
 */
package com.renvovel.knarfytrebil.player.module.classlive;

import com.renvovel.knarfytrebil.player.websocket.module.BaseMessageModule;

/**
 * Socket request that sends a message to a class chat (event course/live/send).
 */
public class SendCourseMessage extends BaseMessageModule {

    private Data data;

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * The message; replyId is set only for a reply.
     */
    public class Data {
        /**
         * Data is a non-static inner class, so it needs an enclosing instance, for example msg.new
         * Data(); replyId stays 0 when not set, the same 0 that LiveMessage reads as not a reply.
         */
        private int courseId;
        private String content;
        private int contentType;
        private long replyId;

        public void setCourseId(int courseId) {
            this.courseId = courseId;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setContentType(int contentType) {
            this.contentType = contentType;
        }

        public void setReplyId(long replyId) {
            this.replyId = replyId;
        }
    }
}
