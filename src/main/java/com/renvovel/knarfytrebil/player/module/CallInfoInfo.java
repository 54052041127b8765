/*
 * Holds the details of one call order: counselor, order number, type, duration, prices, the user's
 * balance and the comment flags. Text prices are read through getters that turn a missing value
 * into "0", while the float amounts read 0 when never set.
 */
package com.renvovel.knarfytrebil.player.module;

import android.text.TextUtils;

public class CallInfoInfo {

    // 咨询师头像，咨询师的用户名，订单号，类型，建议价格，咨询师id 账号当前余额 ，时长总时间 价格
    private float total;
    private String suggested_price;
    private String price;
    private float user_money;
    private String avatar;
    private String counselor_name;
    private String order_sn;
    private String counselor_id;
    private String type;
    private String duration;
    /**
     * amount_paid, like total and user_money, is a float and reads 0 until set, while need_comment
     * and is_comment stay null until set.
     */
    private float amount_paid;
    private String is_comment;
    private String format_duration;
    private String need_comment;

    public String getIs_comment() {
        return is_comment;
    }

    public void setIs_comment(String is_comment) {
        this.is_comment = is_comment;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getCounselor_name() {
        return counselor_name;
    }

    public void setCounselor_name(String counselor_name) {
        this.counselor_name = counselor_name;
    }

    public String getSuggested_price() {
        // TextUtils.isEmpty is true for both null and "", so both become "0". A blank such as " "
        // is not empty and is returned unchanged.
        if (TextUtils.isEmpty(suggested_price)) {
            // The default is written back into the field, so after the first read the field itself
            // holds "0" and later calls skip this branch.
            suggested_price = "0";
        }
        return suggested_price;
    }

    public void setSuggested_price(String suggested_price) {
        this.suggested_price = suggested_price;
    }

    public String getCounselor_id() {
        return counselor_id;
    }

    public void setCounselor_id(String counselor_id) {
        this.counselor_id = counselor_id;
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

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPrice() {
        // Same rule as for the suggested price: null or "" becomes "0" and is stored, while "15.5"
        // is returned as it is.
        if (TextUtils.isEmpty(price)) {
            price = "0";
        }
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public float getUser_money() {
        return user_money;
    }

    public void setUser_money(float user_money) {
        this.user_money = user_money;
    }

    public String getFormat_duration() {
        return format_duration;
    }

    public void setFormat_duration(String format_duration) {
        this.format_duration = format_duration;
    }

    public String getNeed_comment() {
        return need_comment;
    }

    public void setNeed_comment(String need_comment) {
        this.need_comment = need_comment;
    }
}
