/*
 * Adds only a data field to BaseMessageModule; the fields every message shares come from the base
 * class.
 */
package com.renvovel.knarfytrebil.player.websocket.module;

/**
 * "message/receive" push whose data field carries the new MessageInfo; null until set.
 */
public class ReceiveMessage extends BaseMessageModule {
    private MessageInfo data;

    public MessageInfo getData() {
        return data;
    }

    public void setData(MessageInfo data) {
        this.data = data;
    }
}
