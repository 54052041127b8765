/*
 * Generic holder for the API's reply envelope, with T as the payload type that the caller chooses.
 */
package com.renvovel.knarfytrebil.player.http;

/**
 * Common answer envelope of the API: {"code": 0, "msg": "...", "data": ...}; code 0 means
 * success.
 */
public class BaseCallModel<T> {
    private int code;
    private String msg;
    /**
     * Of type T, as declared by the caller. It may be null when the reply carries no data.
     */
    private T data;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
