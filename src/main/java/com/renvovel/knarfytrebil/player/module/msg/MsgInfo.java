/*
 * Read-only system message row; status and type are Strings compared as text, while time is a long
 * in seconds that needs multiplying by 1000 for millisecond APIs.
 */
package com.renvovel.knarfytrebil.player.module.msg;

/**
 * A system message. status "0" unread; type picks the row style; time is in seconds.
 */
public class MsgInfo {

    private String message_id;
    private String type;
    private String status;
    private String content;
    private long time;

    public String getMessage_id() {
        return message_id;
    }

    public String getType() {
        return type;
    }

    public String getStatus() {
        return status;
    }

    public String getContent() {
        return content;
    }

    public long getTime() {
        return time;
    }
}
