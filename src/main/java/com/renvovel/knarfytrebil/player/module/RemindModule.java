/*
 * Adds one String payload to the inherited common reply fields; compare it as text, not as a
 * number.
 */
package com.renvovel.knarfytrebil.player.module;

/**
 * Reply of the live remind request; data is "1" once the reminder is set.
 */
public class RemindModule extends HttpCommonModule {

    private String data;

    public String getData() {
        return data;
    }
}
