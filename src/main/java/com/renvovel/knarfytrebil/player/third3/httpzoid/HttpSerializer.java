/*
 * Turns body strings into objects of a given class and back, and gives the content type.
 */
package com.renvovel.knarfytrebil.player.third3.httpzoid;

public interface HttpSerializer {
    Object deserialize(String body, Class clazz);

    String serialize(Object value);

    String getContentType();
}
