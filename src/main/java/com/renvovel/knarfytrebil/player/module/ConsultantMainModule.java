/*
 * Wraps one ConsultantMainPageCount as data; unlike most wrappers here, it does not extend
 * HttpCommonModule.
 */
package com.renvovel.knarfytrebil.player.module;

public class ConsultantMainModule {

    private ConsultantMainPageCount data;

    public ConsultantMainPageCount getData() {
        return data;
    }

    public void setData(ConsultantMainPageCount data) {
        this.data = data;
    }
}
