/*
 * Wraps one CallInfoInfo as data on top of HttpCommonModule; it is null until setData runs.
 */
package com.renvovel.knarfytrebil.player.module;

public class CallInfoModule extends HttpCommonModule {

    private CallInfoInfo data;

    public CallInfoInfo getData() {
        return data;
    }

    public void setData(CallInfoInfo data) {
        this.data = data;
    }
}
