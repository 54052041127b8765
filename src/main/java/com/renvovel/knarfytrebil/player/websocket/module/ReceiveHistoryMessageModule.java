/*
 * Wraps a ReceiveHistoryMessageInfo as the data payload of a BaseMessageModule; data stays null
 * until set.
 */
package com.renvovel.knarfytrebil.player.websocket.module;

public class ReceiveHistoryMessageModule extends BaseMessageModule {
    private ReceiveHistoryMessageInfo data;

    public ReceiveHistoryMessageInfo getData() {
        return data;
    }

    public void setData(ReceiveHistoryMessageInfo data) {
        this.data = data;
    }
}
