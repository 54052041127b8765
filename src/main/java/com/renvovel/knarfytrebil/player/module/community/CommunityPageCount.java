/*
 * One page of posts; list starts as an empty ArrayList, so a fresh page returns an empty list, and
 * pageCount starts at 0.
 */
package com.renvovel.knarfytrebil.player.module.community;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of community posts.
 */
public class CommunityPageCount {

    private List<CommunityListInfo> list = new ArrayList<>();
    private int pageCount;

    public List<CommunityListInfo> getList() {
        return list;
    }

    public int getPageCount() {
        return pageCount;
    }
}
