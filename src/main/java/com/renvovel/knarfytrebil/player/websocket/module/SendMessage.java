/*
 * Wraps a SendMessageInfo as the data payload of a BaseMessageModule; it is null until set.
 */
package com.renvovel.knarfytrebil.player.websocket.module;

public class SendMessage extends BaseMessageModule {
    private SendMessageInfo data;

    public SendMessageInfo getData() {
        return data;
    }

    public void setData(SendMessageInfo data) {
        this.data = data;
    }
}
