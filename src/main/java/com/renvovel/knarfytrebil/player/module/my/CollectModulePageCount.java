/*
 * Holds a list of NewCollectInfo that starts as an empty ArrayList, so getList is non-null unless
 * setList is passed null.
 */
package com.renvovel.knarfytrebil.player.module.my;

import java.util.ArrayList;
import java.util.List;

public class CollectModulePageCount {
    private List<NewCollectInfo> list = new ArrayList<NewCollectInfo>();

    public List<NewCollectInfo> getList() {
        return list;
    }

    public void setList(List<NewCollectInfo> list) {
        this.list = list;
    }
}
