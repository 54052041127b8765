/*
 * Callback with no arguments and no result, run by calling call().
 */
package com.renvovel.knarfytrebil.player.third3.httpzoid;

public interface Action {
    void call();
}
