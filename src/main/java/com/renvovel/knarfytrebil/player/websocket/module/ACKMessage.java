/*
 * Wraps an ACKInfo as the data payload of a BaseMessageModule; it stays null until set.
 */
package com.renvovel.knarfytrebil.player.websocket.module;

public class ACKMessage extends BaseMessageModule {
    private ACKInfo data;

    public ACKInfo getData() {
        return data;
    }

    public void setData(ACKInfo data) {
        this.data = data;
    }
}
