/*
 * Wraps a SendHistoryMessageInfo as the data payload of a BaseMessageModule; data stays null until
 * set.
 */
package com.renvovel.knarfytrebil.player.websocket.module;

public class SendHistoryMessageModule extends BaseMessageModule {
    private SendHistoryMessageInfo data;

    public SendHistoryMessageInfo getData() {
        return data;
    }

    public void setData(SendHistoryMessageInfo data) {
        this.data = data;
    }
}
