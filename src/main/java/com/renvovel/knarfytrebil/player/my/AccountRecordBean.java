/*
 * Holds one row of an account record list. A row is either a group header, built with a group name
 * and the SECETION type, or a transaction item with a price, type, date, tips, order number and
 * month. The viewType field tells a list adapter which layout to use. It defaults to ITEM when the
 * no-argument constructor is used and the fields are filled through setters.
 */
package com.renvovel.knarfytrebil.player.my;

public class AccountRecordBean {
    /**
     * View type for a group header row that carries only groupName.
     */
    public static final int SECETION = 0;
    /**
     * View type for a transaction row. It is also the default.
     */
    public static final int ITEM = 1;

    private String groupName;
    private int process_type;
    private String type;
    private float price;
    private String date;
    /**
     * Defaults to ITEM, so beans filled through setters render as items unless setViewType changes
     * them.
     */
    private int viewType = ITEM;
    private String tips;
    private String order_sn;
    private String month;

    public String getTips() {
        return tips;
    }

    public void setTips(String tips) {
        this.tips = tips;
    }

    public String getOrder_sn() {
        return order_sn;
    }

    public void setOrder_sn(String order_sn) {
        this.order_sn = order_sn;
    }

    public String getMonth() {
        return month;
    }

    public void setMonth(String month) {
        this.month = month;
    }

    public AccountRecordBean() {
    }

    /**
     * Used to build header rows. Passing SECETION as viewType marks the bean as a group title and
     * leaves the item fields unset.
     */
    public AccountRecordBean(String groupName, int viewType) {
        this.groupName = groupName;
        this.viewType = viewType;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public int getProcess_type() {
        return process_type;
    }

    public void setProcess_type(int process_type) {
        this.process_type = process_type;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getViewType() {
        return viewType;
    }

    public void setViewType(int viewType) {
        this.viewType = viewType;
    }

    /**
     * Omits tips, order_sn and month, so two beans that differ only in those fields print the
     * same.
     */
    @Override
    public String toString() {
        return "AccountRecordBean{" +
                "groupName='" + groupName + '\'' +
                ", process_type=" + process_type +
                ", type='" + type + '\'' +
                ", price=" + price +
                ", date='" + date + '\'' +
                ", viewType=" + viewType +
                '}';
    }
}
