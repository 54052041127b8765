/*
 * Describes one consultant by id, user name, avatar, online status, rank, record and phone
 * extension, next to public string constants that hold key names. It can be built empty and filled
 * through setters, or filled at once by the six-argument constructor.
 */
package com.renvovel.knarfytrebil.player.module;

public class ConsultantInfo {

    /**
     * ID and SEARCHTIME name keys with no matching field here, while each of the other constants
     * equals the name of a field in this class.
     */
    public static final String ID = "_id";
    public static final String COUNSELORID = "counselor_id";
    public static final String USERNAME = "username";
    public static final String AVATAR = "avatar";
    public static final String ONLINESTATUS = "online_status";       //咨询状态
    public static final String RANK = "rank";
    public static final String RECORD = "record";
    public static final String SEARCHTIME = "search_time";

    private String counselor_id;
    private String username;
    private String avatar;
    private String online_status;
    /**
     * rank and record are ints, so a consultant built with the empty constructor reads 0 for both.
     */
    private int rank;
    private int record;
    /**
     * phone_ext is plain text, and no format is checked.
     */
    private String phone_ext;

    public ConsultantInfo() {
    }

    /**
     * Sets every field except phone_ext, which stays null until setPhone_ext runs.
     */
    public ConsultantInfo(String counselor_id, String username, String avatar, String online_status, int rank, int record) {
        this.counselor_id = counselor_id;
        this.username = username;
        this.avatar = avatar;
        this.online_status = online_status;
        this.rank = rank;
        this.record = record;
    }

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

    public String getOnline_status() {
        return online_status;
    }

    public void setOnline_status(String online_status) {
        this.online_status = online_status;
    }

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }


    public int getRecord() {
        return record;
    }

    public void setRecord(int record) {
        this.record = record;
    }

    public String getPhone_ext() {
        return phone_ext;
    }

    public void setPhone_ext(String phone_ext) {
        this.phone_ext = phone_ext;
    }
}
