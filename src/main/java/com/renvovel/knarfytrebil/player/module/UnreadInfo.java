/*
 * Mutable counter pair whose num and lastTime both start at 0 until set, so a fresh instance
 * reports no unread messages.
 */
package com.renvovel.knarfytrebil.player.module;

/**
 * Unread count of one conversation and the createAt (seconds) of its newest unread message.
 */
public class UnreadInfo {

    private int num;
    private long lastTime;

    public int getNum() {
        return num;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public long getLastTime() {
        return lastTime;
    }

    public void setLastTime(long lastTime) {
        this.lastTime = lastTime;
    }
}
