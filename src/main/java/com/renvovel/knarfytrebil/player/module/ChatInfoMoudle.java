/*
 * Holds a ChatInfoList as the data of an HttpCommonModule; data stays null until setData runs.
 */
package com.renvovel.knarfytrebil.player.module;

public class ChatInfoMoudle extends HttpCommonModule {

    private ChatInfoList data;

    public ChatInfoList getData() {
        return data;
    }

    public void setData(ChatInfoList data) {
        this.data = data;
    }
}
