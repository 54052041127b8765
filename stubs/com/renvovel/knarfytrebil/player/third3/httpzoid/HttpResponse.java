// Missing part of the vendored httpzoid library (third3.httpzoid), written for this project:
// what a handler learns about the server's answer. Small working replacement.
package com.renvovel.knarfytrebil.player.third3.httpzoid;

/**
 * The HTTP status of an answer.
 */
public class HttpResponse {
    private final int code;

    public HttpResponse(int code) {
        this.code = code;
    }

    /** HTTP status code, e.g. 200 or 401. */
    public int getCode() {
        return code;
    }

    @Override
    public String toString() {
        return "HttpResponse{code=" + code + "}";
    }
}
