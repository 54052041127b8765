/*
 * Wraps a ReportCallInfo as the data payload of a BaseMessageModule; data stays null until set.
 */
package com.renvovel.knarfytrebil.player.websocket.module;

public class ReportCallMessage extends BaseMessageModule {
    private ReportCallInfo data;

    public ReportCallInfo getData() {
        return data;
    }

    public void setData(ReportCallInfo data) {
        this.data = data;
    }
}
