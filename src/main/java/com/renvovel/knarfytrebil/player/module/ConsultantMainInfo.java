/*
 * Read-only list item for one counsellor; every field has only a getter.
 */
package com.renvovel.knarfytrebil.player.module;

/**
 * A counsellor of the vent grid; online_status is "0" offline, "2" busy, else online, and price is
 * per minute as a String.
 */
public class ConsultantMainInfo {

    private String counselor_id;
    private String username;
    private String avatar;
    /**
     * A String, compared as text: "0" is offline, "2" is busy, and any other value, including
     * null, counts as online.
     */
    private String online_status;
    /**
     * Kept as a String, not parsed, so formatting it is up to the caller.
     */
    private String price;
    private int rank;
    private int record;

    public String getCounselor_id() {
        return counselor_id;
    }

    public String getUsername() {
        return username;
    }

    public String getAvatar() {
        return avatar;
    }

    public String getOnline_status() {
        return online_status;
    }

    public String getPrice() {
        return price;
    }

    public int getRank() {
        return rank;
    }

    public int getRecord() {
        return record;
    }
}
