/*
 * One page of messages; list starts as an empty ArrayList, so getList on a fresh instance never
 * returns null, and pageCount starts at 0.
 */
package com.renvovel.knarfytrebil.player.module.msg;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of system messages.
 */
public class MsgInfoPageCount {

    private List<MsgInfo> list = new ArrayList<>();
    private int pageCount;

    public List<MsgInfo> getList() {
        return list;
    }

    public int getPageCount() {
        return pageCount;
    }
}
