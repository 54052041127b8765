/*
 * A plain mutable holder for one course entry. It has nine String fields and two int counters, and
 * each is exposed through a get/set pair that reads or writes the field directly, with no checks
 * or conversion.
 */
package com.renvovel.knarfytrebil.player.module.colleage;

public class CollegeCourseInfo {

    private String pro_id;
    private String comment;
    private String image;
    private String is_do;
    private String title;

    /**
     * The String getters here return the stored reference as is, so a field that was never set
     * comes back as null and callers must check before use.
     */
    public String getIs_do() {
        return is_do;
    }

    public void setIs_do(String is_do) {
        this.is_do = is_do;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    private String lesson_id;
    private String lesson_type;
    /**
     * love is a primitive int, so it reads 0 when never set rather than null, unlike the String
     * fields.
     */
    private int love;
    private String from;

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getHomework_type() {
        return homework_type;
    }

    public void setHomework_type(String homework_type) {
        this.homework_type = homework_type;
    }

    /**
     * homework_type is declared after its accessors; Java resolves fields regardless of position,
     * so this order has no effect.
     */
    private String homework_type;

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getLesson_id() {
        return lesson_id;
    }

    public void setLesson_id(String lesson_id) {
        this.lesson_id = lesson_id;
    }

    public String getLesson_type() {
        return lesson_type;
    }

    public void setLesson_type(String lesson_type) {
        this.lesson_type = lesson_type;
    }

    public int getLove() {
        return love;
    }

    public void setLove(int love) {
        this.love = love;
    }

    public String getPro_id() {
        return pro_id;
    }

    public void setPro_id(String pro_id) {
        this.pro_id = pro_id;
    }

    public int getViews() {
        return views;
    }

    public void setViews(int views) {
        this.views = views;
    }

    /**
     * views is also declared after its accessors and behaves like love: it is 0 until setViews is
     * called.
     */
    private int views;


}
