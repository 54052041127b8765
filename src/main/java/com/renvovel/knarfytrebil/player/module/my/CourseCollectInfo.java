/*
 * One row of the collected-live-class list, held in read-only fields.
 */
package com.renvovel.knarfytrebil.player.module.my;

/**
 * A collected live class. status 0 not started, 1 live, 2 over; isCollect is odd when collected;
 * createAt is in seconds.
 */
public class CourseCollectInfo {

    private int courseId;
    private String title;
    private String description;
    private String img;
    private int viewNum;
    /**
     * A long of seconds; multiply by 1000 for milliseconds.
     */
    private long createAt;
    private int status;
    /**
     * Test with isCollect % 2 != 0 so every odd value counts, negative ones included; e.g. 3 is
     * collected, 2 is not.
     */
    private int isCollect;

    public int getCourseId() {
        return courseId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImg() {
        return img;
    }

    public int getViewNum() {
        return viewNum;
    }

    public long getCreateAt() {
        return createAt;
    }

    public int getStatus() {
        return status;
    }

    public int getIsCollect() {
        return isCollect;
    }
}
