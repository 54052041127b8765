/*
 * Comment page with no page count; list starts empty, so getList on a fresh instance never returns
 * null.
 */
package com.renvovel.knarfytrebil.player.module.community;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of comments on a post.
 */
public class TCPComentPageList {

    private List<TCPCommentInfo> list = new ArrayList<>();

    public List<TCPCommentInfo> getList() {
        return list;
    }
}
