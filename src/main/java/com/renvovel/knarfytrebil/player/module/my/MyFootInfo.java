/*
 * One footprint row: type is an int compared by value, while lesson_type is a String code that
 * needs equals, e.g. "1".equals(getLesson_type()), which also tolerates null.
 */
package com.renvovel.knarfytrebil.player.module.my;

import java.util.List;

/**
 * A footprint (viewed item). type 1 is a course, 2 a community post; lesson_type "1" or "2" picks
 * the course screen; time is already formatted.
 */
public class MyFootInfo {

    private String id;
    private int type;
    private String lesson_type;
    private String title;
    private String description;
    private String from;
    /**
     * Shown as received; nothing here parses or formats it.
     */
    private String time;
    /**
     * May be null; there is no empty default.
     */
    private List<String> comment_list;

    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }

    public String getLesson_type() {
        return lesson_type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getFrom() {
        return from;
    }

    public String getTime() {
        return time;
    }

    public List<String> getComment_list() {
        return comment_list;
    }
}
