/*
 * Pairs a course id with a mute flag; both are set through plain setters that do no validation.
 */
package com.renvovel.knarfytrebil.player.module.classlive;

// 禁言状态变化(服务端返回)
public class ForbiddenInfo {
    private int courseId;
    /**
     * Defaults to false, so an instance whose flag was never set reads as not muted.
     */
    private boolean forbidden;

    public int getCourseId() {
        return courseId;
    }

    public void setCourseId(int courseId) {
        this.courseId = courseId;
    }

    public boolean isForbidden() {
        return forbidden;
    }

    public void setForbidden(boolean forbidden) {
        this.forbidden = forbidden;
    }
}
