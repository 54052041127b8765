/*
 * Wraps an AudioRandInfo as the data payload of a BaseMessageModule; it is null until setData
 * runs.
 */
package com.renvovel.knarfytrebil.player.websocket.module;

public class AudioRandMessage extends BaseMessageModule {
    private AudioRandInfo data;

    public AudioRandInfo getData() {
        return data;
    }

    public void setData(AudioRandInfo data) {
        this.data = data;
    }
}
