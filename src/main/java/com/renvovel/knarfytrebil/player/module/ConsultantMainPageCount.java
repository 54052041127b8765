/*
 * Read-only model of one grid page of counsellors.
 */
package com.renvovel.knarfytrebil.player.module;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the vent grid.
 */
public class ConsultantMainPageCount {

    /**
     * Starts empty, so getList is not null when the field is absent.
     */
    private List<ConsultantMainInfo> list = new ArrayList<>();
    /**
     * The total number of pages, which tells the caller when paging should stop.
     */
    private int pageCount;

    public List<ConsultantMainInfo> getList() {
        return list;
    }

    public int getPageCount() {
        return pageCount;
    }
}
