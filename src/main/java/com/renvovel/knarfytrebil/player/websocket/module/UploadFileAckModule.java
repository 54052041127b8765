/*
 * Wraps an UploadFileAckInfo as the data payload of a BaseMessageModule; data stays null until
 * set.
 */
package com.renvovel.knarfytrebil.player.websocket.module;

public class UploadFileAckModule extends BaseMessageModule {
    private UploadFileAckInfo data;

    public UploadFileAckInfo getData() {
        return data;
    }

    public void setData(UploadFileAckInfo data) {
        this.data = data;
    }
}
