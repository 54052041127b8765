/*
 * Holds one entry of the consultation history: record id, order number, counselor, avatar and
 * status, duration, access time, total and price, and the paid, suggest, comment and complaint
 * flags. Each flag is a string handed back as given, and toString builds a one-line text of most
 * fields.
 */
package com.renvovel.knarfytrebil.player.module;

public class ConsultationRecordInfo {

    private String record_id;
    /**
     * total is a float and reads 0 when never set.
     */
    private float total;
    /**
     * is_paid, like is_suggest, is_comment and is_complaint, is text and not a boolean, so a
     * caller compares the string itself; null means it was never set.
     */
    private String is_paid;
    private String counselor_id;
    private String username;
    private String avatar;
    private String online_status;
    private String duration;
    /**
     * accesstime is a long and reads 0 when never set; no unit is converted or checked here.
     */
    private long accesstime;
    private String is_suggest;
    private String is_comment;
    private String is_complaint;

    /**
     * order_sn and price stand apart from the fields above and are left out of the toString text.
     */
    private String order_sn;
    private float price;

    public String getRecord_id() {
        return record_id;
    }

    public void setRecord_id(String record_id) {
        this.record_id = record_id;
    }

    public float getTotal() {
        return total;
    }

    public void setTotal(float total) {
        this.total = total;
    }

    public String getIs_paid() {
        return is_paid;
    }

    public void setIs_paid(String is_paid) {
        this.is_paid = is_paid;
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

    public String getIs_suggest() {
        return is_suggest;
    }

    public void setIs_suggest(String is_suggest) {
        this.is_suggest = is_suggest;
    }

    public String getIs_complaint() {
        return is_complaint;
    }

    public void setIs_complaint(String is_complaint) {
        this.is_complaint = is_complaint;
    }

    public String getIs_comment() {
        return is_comment;
    }

    public void setIs_comment(String is_comment) {
        this.is_comment = is_comment;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public long getAccesstime() {
        return accesstime;
    }

    public void setAccesstime(long accesstime) {
        this.accesstime = accesstime;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public String getOrder_sn() {
        return order_sn;
    }

    public void setOrder_sn(String order_sn) {
        this.order_sn = order_sn;
    }

    @Override
    public String toString() {
        // Builds "ConsultationRecordInfo{record_id='…', …}" in declaration order. Strings are
        // wrapped in single quotes, and so is total, which as a float prints like total='12.5',
        // while accesstime prints bare, e.g. accesstime=1500. A null string prints as 'null'.
        return "ConsultationRecordInfo{" +
                "record_id='" + record_id + '\'' +
                ", total='" + total + '\'' +
                ", is_paid='" + is_paid + '\'' +
                ", counselor_id='" + counselor_id + '\'' +
                ", username='" + username + '\'' +
                ", avatar='" + avatar + '\'' +
                ", online_status='" + online_status + '\'' +
                ", duration='" + duration + '\'' +
                ", accesstime=" + accesstime +
                ", is_suggest='" + is_suggest + '\'' +
                ", is_comment='" + is_comment + '\'' +
                ", is_complaint='" + is_complaint + '\'' +
                '}';
    }
}
