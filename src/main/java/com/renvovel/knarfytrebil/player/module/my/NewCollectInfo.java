/*
 * One row of the collection list covering both courses and posts; every field, ids and add_time
 * included, is a String with only a getter, so codes such as type or channel are compared with
 * equals.
 */
package com.renvovel.knarfytrebil.player.module.my;

/**
 * A collected course or community post. type picks the post screen ("1" PK, "2" choice, "3" topic),
 * channel "2" marks a circle post, lesson_type "1" or "2" the course screen.
 */
public class NewCollectInfo {

    private String collect_id;
    private String id;
    private String type;
    private String lesson_type;
    private String channel;
    private String title;
    private String from;
    /**
     * Kept as received; nothing here parses it.
     */
    private String add_time;

    public String getCollect_id() {
        return collect_id;
    }

    public String getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getLesson_type() {
        return lesson_type;
    }

    public String getChannel() {
        return channel;
    }

    public String getTitle() {
        return title;
    }

    public String getFrom() {
        return from;
    }

    public String getAdd_time() {
        return add_time;
    }
}
