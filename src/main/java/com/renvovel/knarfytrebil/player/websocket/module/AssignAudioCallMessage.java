/*
 * Wraps an AssignAudioCallInfo as the data payload of a BaseMessageModule; data stays null until
 * set.
 */
package com.renvovel.knarfytrebil.player.websocket.module;

public class AssignAudioCallMessage extends BaseMessageModule {
    private AssignAudioCallInfo data;

    public AssignAudioCallInfo getData() {
        return data;
    }

    public void setData(AssignAudioCallInfo data) {
        this.data = data;
    }
}
