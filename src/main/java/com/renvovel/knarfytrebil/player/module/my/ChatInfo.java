/*
 * A fetched chat message whose server ids are read-only, while local_id and isread have setters so
 * the local number and read state can be assigned after it arrives.
 */
package com.renvovel.knarfytrebil.player.module.my;

/**
 * A chat message fetched by the push receiver. local_id is the running local number, isread 1 read,
 * 0 unread.
 */
public class ChatInfo {

    private long sns_id;
    private String counselor_id;
    private long local_id;
    private int isread;

    public long getSns_id() {
        return sns_id;
    }

    public String getCounselor_id() {
        return counselor_id;
    }

    public long getLocal_id() {
        return local_id;
    }

    public void setLocal_id(long local_id) {
        this.local_id = local_id;
    }

    public int getIsread() {
        return isread;
    }

    /**
     * No check is made here; any int is stored.
     */
    public void setIsread(int isread) {
        this.isread = isread;
    }
}
