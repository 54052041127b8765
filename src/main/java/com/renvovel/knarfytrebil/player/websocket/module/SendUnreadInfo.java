/*
 * Payload holding one long, the last user message id, which reads 0 until set; SendUnreadModule
 * carries it as its data.
 */
package com.renvovel.knarfytrebil.player.websocket.module;

public class SendUnreadInfo {
    private long lastUserMessageId;

    public long getLastUserMessageId() {
        return lastUserMessageId;
    }

    public void setLastUserMessageId(long lastUserMessageId) {
        this.lastUserMessageId = lastUserMessageId;
    }
}
