/*
 * Wraps a list of BindedAccountInfo as data on top of HttpCommonModule; the list stays null until
 * setData runs.
 */
package com.renvovel.knarfytrebil.player.module;

import java.util.List;

public class BindedAccountModule extends HttpCommonModule {

    private List<BindedAccountInfo> data;

    public List<BindedAccountInfo> getData() {
        return data;
    }

    public void setData(List<BindedAccountInfo> data) {
        this.data = data;
    }
}
