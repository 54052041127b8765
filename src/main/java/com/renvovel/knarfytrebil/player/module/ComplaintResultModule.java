/*
 * Wraps one ComplaintResultInfo as data on top of HttpCommonModule; getData returns null until
 * setData runs.
 */
package com.renvovel.knarfytrebil.player.module;

public class ComplaintResultModule extends HttpCommonModule {

    private ComplaintResultInfo data;

    public ComplaintResultInfo getData() {
        return data;
    }

    public void setData(ComplaintResultInfo data) {
        this.data = data;
    }
}
