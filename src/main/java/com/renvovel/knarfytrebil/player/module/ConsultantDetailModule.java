/*
 * Wraps one ConsultantDetailInfo as data on top of HttpCommonModule; it stays null until setData
 * is called.
 */
package com.renvovel.knarfytrebil.player.module;

public class ConsultantDetailModule extends HttpCommonModule {

    private ConsultantDetailInfo data;

    public ConsultantDetailInfo getData() {
        return data;
    }

    public void setData(ConsultantDetailInfo data) {
        this.data = data;
    }
}
