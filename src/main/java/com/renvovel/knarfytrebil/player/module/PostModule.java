/*
 * Adds a single String payload to the common reply fields inherited from HttpCommonModule.
 */
package com.renvovel.knarfytrebil.player.module;

/**
 * Reply of delete, read and feedback posts; data is a flag string, "1" when the action took effect.
 */
public class PostModule extends HttpCommonModule {

    private String data;

    public String getData() {
        return data;
    }
}
