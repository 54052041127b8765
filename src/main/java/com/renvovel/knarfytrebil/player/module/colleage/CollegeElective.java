/*
 * Unlike the page types, list has no default, so it may be null and must be checked before use.
 */
package com.renvovel.knarfytrebil.player.module.colleage;

import java.util.List;

/**
 * Electives the user can pick and how many picks are left.
 */
public class CollegeElective {

    private List<CollegeElectiveInfo> list;
    private int number;

    public List<CollegeElectiveInfo> getList() {
        return list;
    }

    public int getNumber() {
        return number;
    }
}
