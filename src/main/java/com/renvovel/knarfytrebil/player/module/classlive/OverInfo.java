/*
 * Carries only the id of the class that ended; compare it with the open class before acting on the
 * event.
 */
package com.renvovel.knarfytrebil.player.module.classlive;

/**
 * Payload of the class-over event: the class that ended.
 */
public class OverInfo {

    private int courseId;

    public int getCourseId() {
        return courseId;
    }
}
