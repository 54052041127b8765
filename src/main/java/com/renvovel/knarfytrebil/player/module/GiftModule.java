/*
 * Wraps a list of GiftInfo as data on top of HttpCommonModule; the list is null until setData
 * runs.
 */
package com.renvovel.knarfytrebil.player.module;

import java.util.List;

public class GiftModule extends HttpCommonModule {

    private List<GiftInfo> data;

    public List<GiftInfo> getData() {
        return data;
    }

    public void setData(List<GiftInfo> data) {
        this.data = data;
    }
}
