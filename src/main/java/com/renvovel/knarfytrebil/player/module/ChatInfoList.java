/*
 * Container for a list of ChatInfo messages.
 */
package com.renvovel.knarfytrebil.player.module;

import com.renvovel.knarfytrebil.player.module.my.ChatInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Messages fetched by the push receiver.
 */
public class ChatInfoList {

    /**
     * Starts empty, so getList returns a list, not null, when the field is absent from the source.
     */
    private List<ChatInfo> list = new ArrayList<>();

    public List<ChatInfo> getList() {
        return list;
    }
}
