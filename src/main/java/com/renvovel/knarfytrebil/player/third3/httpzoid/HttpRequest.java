/*
 * Fluent request builder: the setters return HttpRequest so calls chain, and then a send method
 * sends the request, returning a Cancellable handle or the HttpURLConnection.
 */
package com.renvovel.knarfytrebil.player.third3.httpzoid;

import java.net.HttpURLConnection;
import java.net.Proxy;

public interface HttpRequest {
    HttpRequest contentType(String contentType);

    HttpRequest data(Object data);

    HttpRequest header(String name, String value);

    HttpRequest timeout(int time);

    HttpRequest handler(ResponseHandler handler);

    Cancellable send();

    Cancellable sendForCall();

    HttpURLConnection sendForHttpURLConnection();

    HttpRequest proxy(Proxy proxy);
}
