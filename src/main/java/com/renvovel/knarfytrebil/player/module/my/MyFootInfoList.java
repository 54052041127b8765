/*
 * One page of footprints, laid out like AttentInfoList.
 */
package com.renvovel.knarfytrebil.player.module.my;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of footprints; lastId is the cursor of the next page.
 */
public class MyFootInfoList {

    /**
     * Starts empty, so it is non-null unless a reply explicitly sets it to null.
     */
    private List<MyFootInfo> list = new ArrayList<>();
    private boolean hasMore;
    private int lastId;

    public List<MyFootInfo> getList() {
        return list;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public int getLastId() {
        return lastId;
    }
}
