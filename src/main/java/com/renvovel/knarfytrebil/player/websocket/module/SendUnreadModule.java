/*
 * Wraps a SendUnreadInfo as the data payload of a BaseMessageModule; data stays null until set.
 */
package com.renvovel.knarfytrebil.player.websocket.module;

public class SendUnreadModule extends BaseMessageModule {
    private SendUnreadInfo data;

    public SendUnreadInfo getData() {
        return data;
    }

    public void setData(SendUnreadInfo data) {
        this.data = data;
    }
}
