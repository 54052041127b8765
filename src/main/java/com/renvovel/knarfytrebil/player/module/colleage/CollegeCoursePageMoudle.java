/*
 * list starts as an empty ArrayList, so a fresh page never returns null from getList, and
 * pageCount starts at 0.
 */
package com.renvovel.knarfytrebil.player.module.colleage;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of college courses.
 */
public class CollegeCoursePageMoudle {

    private List<CollegeCourseInfo> list = new ArrayList<>();
    private int pageCount;

    public List<CollegeCourseInfo> getList() {
        return list;
    }

    public int getPageCount() {
        return pageCount;
    }
}
