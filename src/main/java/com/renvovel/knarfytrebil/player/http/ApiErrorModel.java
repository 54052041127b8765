/*
 * Value object carrying an error's category, numeric code and message from the HTTP layer to
 * callers.
 */
package com.renvovel.knarfytrebil.player.http;

/**
 * An API call's error as BaseCallBack reports it. type is 0 for transport or HTTP errors (code
 * is then the HTTP status or an ApiErrorType code) and 1 when the server answered with a non-zero
 * business code.
 */
public class ApiErrorModel {
    private int type;
    private int code;
    private String message;

    /**
     * All fields are final in practice: they are set once here and have no setters.
     */
    public ApiErrorModel(int type, int code, String message) {
        this.type = type;
        this.code = code;
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ApiErrorModel{type=" + type + ", code=" + code + ", message=" + message + "}";
    }
}
