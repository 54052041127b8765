// Missing part of the vendored httpzoid library (third3.httpzoid), written for this project:
// the reason a request got no answer. Small working replacement.
package com.renvovel.knarfytrebil.player.third3.httpzoid;

/**
 * A request that failed before any answer arrived (no connection, timeout, unreadable URL).
 */
public class NetworkError extends Exception {

    public NetworkError(Throwable cause) {
        super(cause == null ? "network error" : cause.toString(), cause);
    }
}
