/*
 * Makes requests by HTTP method; request takes the method name as a string.
 */
package com.renvovel.knarfytrebil.player.third3.httpzoid;

public interface Http {
    HttpRequest get(String url);

    HttpRequest post(String url);

    HttpRequest put(String url);

    HttpRequest delete(String url);

    HttpRequest request(String type, String url);
}
