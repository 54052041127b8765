/*
 * Holds the details of one live session as strings: live id, counselor id, group id, rtmp, share
 * and gift total. It implements Serializable, and each of its fields is a String, which is
 * Serializable as well.
 */
package com.renvovel.knarfytrebil.player.module;

import java.io.Serializable;

public class LiveDetailInfo implements Serializable {

    private String live_id;
    private String counselor_id;
    private String group_id;
    private String rtmp;
    private String share;
    /**
     * giftTotal is text, not a number, so a caller has to parse it before any arithmetic; it is
     * null until set.
     */
    private String giftTotal;

    public String getGiftTotal() {
        return giftTotal;
    }

    public void setGiftTotal(String giftTotal) {
        this.giftTotal = giftTotal;
    }

    public String getLive_id() {
        return live_id;
    }

    public void setLive_id(String live_id) {
        this.live_id = live_id;
    }

    public String getCounselor_id() {
        return counselor_id;
    }

    public void setCounselor_id(String counselor_id) {
        this.counselor_id = counselor_id;
    }

    public String getGroup_id() {
        return group_id;
    }

    public void setGroup_id(String group_id) {
        this.group_id = group_id;
    }

    public String getRtmp() {
        return rtmp;
    }

    public void setRtmp(String rtmp) {
        this.rtmp = rtmp;
    }

    public String getShare() {
        return share;
    }

    public void setShare(String share) {
        this.share = share;
    }
}
