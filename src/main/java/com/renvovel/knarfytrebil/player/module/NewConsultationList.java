/*
 * Read-only model of one page of counsellors with a test-status flag.
 */
package com.renvovel.knarfytrebil.player.module;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of counsellors; isTest is "UNFINISHED" while the user has not taken the test.
 */
public class NewConsultationList {

    private List<NewConsultationIndexInfo> list = new ArrayList<>();
    private int pageCount;
    /**
     * Compared with "UNFINISHED"; null or any other value means the test is not pending.
     */
    private String isTest;

    public List<NewConsultationIndexInfo> getList() {
        return list;
    }

    public int getPageCount() {
        return pageCount;
    }

    public String getIsTest() {
        return isTest;
    }
}
