/*
 * Wraps one GetVOIPInfo as data on top of HttpCommonModule; it is null until setData runs.
 */
package com.renvovel.knarfytrebil.player.module;

public class GetVOIPModule extends HttpCommonModule {
    private GetVOIPInfo data;

    public GetVOIPInfo getData() {
        return data;
    }

    public void setData(GetVOIPInfo data) {
        this.data = data;
    }

}
