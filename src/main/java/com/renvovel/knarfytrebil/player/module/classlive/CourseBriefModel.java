/*
 * Extends BaseModel with a nested CourseBriefInfo payload that groups a course's identity, its
 * display fields and a counselor reference.
 */
package com.renvovel.knarfytrebil.player.module.classlive;

import com.renvovel.knarfytrebil.player.module.newapi.BaseModel;

public class CourseBriefModel extends BaseModel {
    private CourseBriefInfo data;

    public CourseBriefInfo getData() {
        return data;
    }

    public void setData(CourseBriefInfo data) {
        this.data = data;
    }

    /**
     * Declared as a non-static inner class, so code that builds one directly needs an enclosing
     * CourseBriefModel instance, as in model.new CourseBriefInfo().
     */
    public class CourseBriefInfo{
        private int courseId;
        private String courseTitle;
        private String courseImg;
        /**
         * Status is kept as a raw int; this class gives its values no meaning and no range check,
         * and it reads as 0 when unset.
         */
        private int courseStatus;
        private String nickname;
        /**
         * The counselor id is an int, the same width as courseId, and it defaults to 0 when
         * missing.
         */
        private int counselorId;

        public int getCounselorId() {
            return counselorId;
        }

        public void setCounselorId(int counselorId) {
            this.counselorId = counselorId;
        }

        public String getCourseTitle() {
            return courseTitle;
        }

        public void setCourseTitle(String courseTitle) {
            this.courseTitle = courseTitle;
        }

        public String getCourseImg() {
            return courseImg;
        }

        public void setCourseImg(String courseImg) {
            this.courseImg = courseImg;
        }

        public int getCourseStatus() {
            return courseStatus;
        }

        public void setCourseStatus(int courseStatus) {
            this.courseStatus = courseStatus;
        }

        public String getNickname() {
            return nickname;
        }

        public void setNickname(String nickname) {
            this.nickname = nickname;
        }

        public int getCourseId() {
            return courseId;
        }

        public void setCourseId(int courseId) {
            this.courseId = courseId;
        }
    }
}
