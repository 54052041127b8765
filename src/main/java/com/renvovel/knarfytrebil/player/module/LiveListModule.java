/*
 * Wraps one LiveListInfo as data on top of HttpCommonModule; it is null until setData runs.
 */
package com.renvovel.knarfytrebil.player.module;

public class LiveListModule extends HttpCommonModule{

    private LiveListInfo data;

    public LiveListInfo getData() {
        return data;
    }

    public void setData(LiveListInfo data) {
        this.data = data;
    }
}
