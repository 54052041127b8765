/*
 * Read-only model of one page of the old live list.
 */
package com.renvovel.knarfytrebil.player.module;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the old live list, with the page count and the chat account to use in the player.
 */
public class LiveListInfo {

    /**
     * Starts empty, so getList is not null when the reply has no items.
     */
    private List<LiveInfo> list = new ArrayList<>();
    private int pageCount;
    /**
     * The chat account for the player. It is null when the reply omits it.
     */
    private UserInfo userinfo;

    public List<LiveInfo> getList() {
        return list;
    }

    public int getPageCount() {
        return pageCount;
    }

    public UserInfo getUserinfo() {
        return userinfo;
    }
}
