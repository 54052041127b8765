/*
 * Base reply model with a status code and message, extended by typed replies.
 */
package com.renvovel.knarfytrebil.player.module;

/**
 * Common reply of the client2 API: code 0 means success, otherwise msg holds the text to show.
 * Subclasses add their own typed data field.
 */
public class HttpCommonModule {

    /**
     * 0 means success. Any other code means msg is the text to show.
     */
    private int code;
    private String msg;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
