/*
 * Serializable, read-only model of one class in the old live list; only is_remind can be changed
 * after creation.
 */
package com.renvovel.knarfytrebil.player.module;

import java.io.Serializable;

/**
 * One live or recorded class of the old live list. Every field is a String as sent by the server:
 * created_at is in seconds, status is "0" not started, "1" live, "2" replay, is_remind is "1" when
 * a reminder is set. Passed as an intent extra, so it is Serializable.
 */
public class LiveInfo implements Serializable {

    private String live_id;
    private String title;
    private String intro;
    private String nickname;
    private String avatar;
    private String banner;
    /**
     * The view count, kept as the server's String, not a number.
     */
    private String looks;
    private String classTime;
    /**
     * Seconds since the epoch, as a String. Multiply by 1000 before using it as Java milliseconds.
     */
    private String created_at;
    /**
     * Compared as text: "0", "1" or "2".
     */
    private String status;
    /**
     * The only field with a setter, so a screen can flip the reminder state locally after a remind
     * request.
     */
    private String is_remind;
    private String is_audio;
    /**
     * Read-only, like the other fields apart from is_remind.
     */
    private String select_video_url;

    public String getLive_id() {
        return live_id;
    }

    public String getTitle() {
        return title;
    }

    public String getIntro() {
        return intro;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getBanner() {
        return banner;
    }

    public String getLooks() {
        return looks;
    }

    public String getClassTime() {
        return classTime;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getStatus() {
        return status;
    }

    public String getIs_remind() {
        return is_remind;
    }

    public void setIs_remind(String is_remind) {
        this.is_remind = is_remind;
    }

    public String getIs_audio() {
        return is_audio;
    }

    public String getSelect_video_url() {
        return select_video_url;
    }
}
