/*
 * Holds only the collect flag and the share data of a web course; is_collect is text, so compare
 * it with "1" as a String.
 */
package com.renvovel.knarfytrebil.player.module.colleage;

/**
 * Detail of a web course: share data and is_collect ("1" collected).
 */
public class CourseDetailInfoH5 {

    private String is_collect;
    private String share_title;
    private String share_image;
    private String share_url;

    public String getIs_collect() {
        return is_collect;
    }

    public String getShare_title() {
        return share_title;
    }

    public String getShare_image() {
        return share_image;
    }

    public String getShare_url() {
        return share_url;
    }
}
