/*
 * Holds MapClassInfo items as HttpCommonModule data. The list starts empty, not null, but setData
 * can replace it with any list or with null.
 */
package com.renvovel.knarfytrebil.player.module.colleage;

import com.renvovel.knarfytrebil.player.module.HttpCommonModule;

import java.util.ArrayList;
import java.util.List;

public class MapClassModule extends HttpCommonModule {

    private List<MapClassInfo> data = new ArrayList<>();


    public List<MapClassInfo> getData() {
        return data;
    }

    public void setData(List<MapClassInfo> data) {
        this.data = data;
    }
}
