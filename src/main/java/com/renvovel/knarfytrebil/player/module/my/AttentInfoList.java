/*
 * One page of the follow list, read like the other paged replies in this package.
 */
package com.renvovel.knarfytrebil.player.module.my;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of followed counsellors; lastId is the cursor of the next page.
 */
public class AttentInfoList {

    /**
     * Starts empty, so it is non-null unless a reply explicitly sets it to null.
     */
    private List<AttentInfo> list = new ArrayList<>();
    private boolean hasMore;
    private int lastId;

    public List<AttentInfo> getList() {
        return list;
    }

    public boolean isHasMore() {
        return hasMore;
    }

    public int getLastId() {
        return lastId;
    }
}
