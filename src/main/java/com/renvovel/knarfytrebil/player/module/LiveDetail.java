/*
 * Wraps one LiveDetailInfo under the name info; it stays null until setInfo runs.
 */
package com.renvovel.knarfytrebil.player.module;

public class LiveDetail {

    private LiveDetailInfo info;

    public LiveDetailInfo getInfo() {
        return info;
    }

    public void setInfo(LiveDetailInfo info) {
        this.info = info;
    }
}
