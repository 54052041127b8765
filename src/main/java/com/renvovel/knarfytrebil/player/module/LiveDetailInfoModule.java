/*
 * Wraps one LiveDetail as data on top of HttpCommonModule; it is null until setData runs.
 */
package com.renvovel.knarfytrebil.player.module;

public class LiveDetailInfoModule extends HttpCommonModule {

    private LiveDetail data;

    public LiveDetail getData() {
        return data;
    }

    public void setData(LiveDetail data) {
        this.data = data;
    }
}
