/*
 * Wraps one CheckOrderInfo as data on top of HttpCommonModule; it is null until setData runs.
 */
package com.renvovel.knarfytrebil.player.module;

public class CheckOrderModule extends HttpCommonModule {

    private CheckOrderInfo data;

    public CheckOrderInfo getData() {
        return data;
    }

    public void setData(CheckOrderInfo data) {
        this.data = data;
    }
}
