/*
 * A conversation member in read-only fields; userId is a long, unlike the String counsellor ids
 * elsewhere in this package.
 */
package com.renvovel.knarfytrebil.player.module.newapi;

/**
 * One member of a conversation: user id, display name, avatar and isOnline (0 offline).
 */
public class ConsultationInfo {

    private long userId;
    private String name;
    private String avatar;
    /**
     * An absent value leaves 0, shown as offline.
     */
    private int isOnline;

    public long getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getIsOnline() {
        return isOnline;
    }
}
