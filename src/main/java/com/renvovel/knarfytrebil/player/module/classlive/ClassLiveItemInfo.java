/*
 * Row model for the class list. Every field except courseId has a setter, so a row can come from a
 * class reply or be assembled by hand from an old live; in the second case the snake_case fields
 * carry the live's data.
 */
package com.renvovel.knarfytrebil.player.module.classlive;

/**
 * A class of the class list. status 0 not started, 1 live, 2 over; liveTime is in seconds.
 * isOldData 1 marks a row built from an old live (then live_id, select_video_url and is_audio are
 * used).
 */
public class ClassLiveItemInfo {

    /**
     * No setter, so a row built by hand keeps 0 here; old-live rows identify themselves through
     * live_id instead.
     */
    private int courseId;
    private String title;
    private String description;
    private String nickname;
    private String avatar;
    private String img;
    private int viewNum;
    private long liveTime;
    private int status;
    /**
     * The isRemind and isCollect int flags have setters, so a row can be updated in place after a
     * remind or collect action without reloading the list.
     */
    private int isRemind;
    private int isCollect;
    /**
     * Compare with 1; the default 0 marks a regular class row.
     */
    private int isOldData;
    /**
     * live_id is a String, unlike the int courseId, so the two kinds of row are keyed by different
     * types.
     */
    private String live_id;
    private String select_video_url;
    /**
     * is_audio is a String flag rather than a boolean, so test its text.
     */
    private String is_audio;

    public int getCourseId() {
        return courseId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getImg() {
        return img;
    }

    public void setImg(String img) {
        this.img = img;
    }

    public int getViewNum() {
        return viewNum;
    }

    public void setViewNum(int viewNum) {
        this.viewNum = viewNum;
    }

    public long getLiveTime() {
        return liveTime;
    }

    /**
     * Seconds; convert to milliseconds before formatting it as a time.
     */
    public void setLiveTime(long liveTime) {
        this.liveTime = liveTime;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getIsRemind() {
        return isRemind;
    }

    public void setIsRemind(int isRemind) {
        this.isRemind = isRemind;
    }

    public int getIsCollect() {
        return isCollect;
    }

    public void setIsCollect(int isCollect) {
        this.isCollect = isCollect;
    }

    public int getIsOldData() {
        return isOldData;
    }

    public void setIsOldData(int isOldData) {
        this.isOldData = isOldData;
    }

    public String getLive_id() {
        return live_id;
    }

    public void setLive_id(String live_id) {
        this.live_id = live_id;
    }

    public String getSelect_video_url() {
        return select_video_url;
    }

    public void setSelect_video_url(String select_video_url) {
        this.select_video_url = select_video_url;
    }

    public String getIs_audio() {
        return is_audio;
    }

    public void setIs_audio(String is_audio) {
        this.is_audio = is_audio;
    }
}
