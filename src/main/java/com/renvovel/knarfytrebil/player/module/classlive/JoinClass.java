/*
 * Builds the join or leave socket request by subclassing BaseMessageModule and attaching a Data
 * that holds the course id.
 */
package com.renvovel.knarfytrebil.player.module.classlive;

import com.renvovel.knarfytrebil.player.websocket.module.BaseMessageModule;

/**
 * Socket request to join or leave a class chat (event course/live/join or course/live/leave).
 */
public class JoinClass extends BaseMessageModule {

    private Data data;

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * The class to join or leave.
     */
    public class Data {
        /**
         * Data is a non-static inner class, so it must be created through an existing JoinClass
         * instance, for example join.new Data().
         */
        private int courseId;

        public void setCourseId(int courseId) {
            this.courseId = courseId;
        }
    }
}
