/*
 * Wraps a MarkReadInfo as the data payload of a BaseMessageModule; it is null until set.
 */
package com.renvovel.knarfytrebil.player.websocket.module;

public class MarkReadMessage extends BaseMessageModule {
    private MarkReadInfo data;

    public MarkReadInfo getData() {
        return data;
    }

    public void setData(MarkReadInfo data) {
        this.data = data;
    }
}
