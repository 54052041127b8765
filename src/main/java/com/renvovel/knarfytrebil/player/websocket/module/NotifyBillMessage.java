/*
 * Wraps a NotifyBillInfo as the data payload of a BaseMessageModule; data stays null until set.
 */
package com.renvovel.knarfytrebil.player.websocket.module;

public class NotifyBillMessage extends BaseMessageModule {
    private NotifyBillInfo data;

    public NotifyBillInfo getData() {
        return data;
    }

    public void setData(NotifyBillInfo data) {
        this.data = data;
    }
}
