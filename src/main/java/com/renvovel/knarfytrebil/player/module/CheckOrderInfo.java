/*
 * Holds the state of one checked order: counselor, order number, channel type, durations, paid and
 * total amounts, price, suggested price, balance and comment flags. Unlike CallInfoInfo, price and
 * suggested_price are floats here, so an unset value reads 0 and no getter rewrites a field.
 */
package com.renvovel.knarfytrebil.player.module;

public class CheckOrderInfo {

    private float total;
    private float amount_paid;
    private String counselor_id;
    /**
     * check is kept as text and passed through unchanged; nothing in this class parses or tests
     * its content.
     */
    private String check;
    private String order_sn;
    private String is_comment;
    private String duration;
    /**
     * channel_type is text only, and this class defines or checks no value for it.
     */
    private String channel_type;
    private String counselor_name;
    /**
     * price and suggested_price share the float type with total, amount_paid and user_money, so
     * all five money values start at 0 and are handed back unchanged.
     */
    private float price;
    private String avatar;
    private float user_money;
    /**
     * format_duration sits beside the raw duration, both as strings, and neither getter derives
     * one from the other.
     */
    private String format_duration;
    /**
     * need_comment and is_comment are separate strings, so a caller must read each one; both are
     * null until set.
     */
    private String need_comment;
    private float suggested_price;

    public float getSuggested_price() {
        return suggested_price;
    }

    public void setSuggested_price(float suggested_price) {
        this.suggested_price = suggested_price;
    }

    public String getFormat_duration() {
        return format_duration;
    }

    public void setFormat_duration(String format_duration) {
        this.format_duration = format_duration;
    }

    public String getIs_comment() {
        return is_comment;
    }

    public void setIs_comment(String is_comment) {
        this.is_comment = is_comment;
    }

    public String getOrder_sn() {
        return order_sn;
    }

    public void setOrder_sn(String order_sn) {
        this.order_sn = order_sn;
    }

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public float getTotal() {
        return total;
    }

    public void setTotal(float total) {
        this.total = total;
    }

    public float getAmount_paid() {
        return amount_paid;
    }

    public void setAmount_paid(float amount_paid) {
        this.amount_paid = amount_paid;
    }

    public String getChannel_type() {
        return channel_type;
    }

    public void setChannel_type(String channel_type) {
        this.channel_type = channel_type;
    }

    public String getCounselor_id() {
        return counselor_id;
    }

    public void setCounselor_id(String counselor_id) {
        this.counselor_id = counselor_id;
    }

    public String getCheck() {
        return check;
    }

    public void setCheck(String check) {
        this.check = check;
    }

    public String getCounselor_name() {
        return counselor_name;
    }

    public void setCounselor_name(String counselor_name) {
        this.counselor_name = counselor_name;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public float getUser_money() {
        return user_money;
    }

    public void setUser_money(float user_money) {
        this.user_money = user_money;
    }

    public String getNeed_comment() {
        return need_comment;
    }

    public void setNeed_comment(String need_comment) {
        this.need_comment = need_comment;
    }
}
