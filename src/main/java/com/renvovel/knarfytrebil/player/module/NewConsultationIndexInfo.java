/*
 * Serializable counsellor record with setters for most fields, so other screens can fill one from
 * a different counsellor record before passing it on.
 */
package com.renvovel.knarfytrebil.player.module;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A counsellor as listed on the consultation home and search pages; also built from other
 * counsellor records and passed to the detail screen, so it is Serializable. sex 1 is male,
 * online_status 0 offline, 1 online, 2 busy; recordtime is in seconds; zhankai is the list's
 * expanded state of the intro.
 */
public class NewConsultationIndexInfo implements Serializable {

    private String counselor_id;
    private String username;
    private String avatar;
    /**
     * 1 is male; any other value counts as not male.
     */
    private int sex;
    private String birthday;
    /**
     * The price is a String, not a number.
     */
    private String price;
    private String intro;
    /**
     * Starts empty, but setAdvantage can replace it with any list, including null.
     */
    private List<String> advantage = new ArrayList<>();
    /**
     * An int here, while ConsultantMainInfo keeps its online status as a String.
     */
    private int online_status;
    /**
     * is_call and is_sns_auth have getters but no setters, so they stay null on a copy filled
     * through setters.
     */
    private String is_call;
    private String is_sns_auth;
    private int rank;
    /**
     * Seconds, as an int.
     */
    private int recordtime;
    /**
     * Write-only: it has a setter but no getter.
     */
    private String channel;
    /**
     * Local list state for whether the intro is expanded; false by default.
     */
    private boolean zhankai;

    public String getCounselor_id() {
        return counselor_id;
    }

    public void setCounselor_id(String counselor_id) {
        this.counselor_id = counselor_id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public int getSex() {
        return sex;
    }

    public void setSex(int sex) {
        this.sex = sex;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public List<String> getAdvantage() {
        return advantage;
    }

    /**
     * Stores the caller's list as given, without copying it.
     */
    public void setAdvantage(List<String> advantage) {
        this.advantage = advantage;
    }

    public int getOnline_status() {
        return online_status;
    }

    public void setOnline_status(int online_status) {
        this.online_status = online_status;
    }

    public String getIs_call() {
        return is_call;
    }

    public String getIs_sns_auth() {
        return is_sns_auth;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public int getRecordtime() {
        return recordtime;
    }

    public void setRecordtime(int recordtime) {
        this.recordtime = recordtime;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public boolean isZhankai() {
        return zhankai;
    }

    /**
     * Set by the list when the intro is expanded or collapsed.
     */
    public void setZhankai(boolean zhankai) {
        this.zhankai = zhankai;
    }
}
