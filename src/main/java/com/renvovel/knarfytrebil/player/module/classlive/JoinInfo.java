/*
 * Holds a course id, an online count and the user's mute flag, which read as 0 and false until
 * set.
 */
package com.renvovel.knarfytrebil.player.module.classlive;

public class JoinInfo {
    private int courseId;
    /**
     * A plain int count with no lower bound; the setter accepts any value, including a negative
     * one.
     */
    private int onlineCount;
    private boolean forbidden; // 用户的禁言状态(true为禁言状态)

    public int getCourseId() {
        return courseId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public int getOnlineCount() {
        return onlineCount;
    }

    public void setOnlineCount(int onlineCount) {
        this.onlineCount = onlineCount;
    }

    public boolean isForbidden() {
        return forbidden;
    }

    public void setForbidden(boolean forbidden) {
        this.forbidden = forbidden;
    }
}
