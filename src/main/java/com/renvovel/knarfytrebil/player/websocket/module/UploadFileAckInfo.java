/*
 * A one-field bean: url stays null until setUrl runs, and it is stored without any check on its
 * form.
 */
package com.renvovel.knarfytrebil.player.websocket.module;

/**
 * Payload of UploadFileAckModule: the URL the uploaded file is served from.
 */
public class UploadFileAckInfo {
    private String url;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
