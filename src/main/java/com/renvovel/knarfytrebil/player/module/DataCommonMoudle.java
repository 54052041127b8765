/*
 * Extends the common code and message reply with an integer data field.
 */
package com.renvovel.knarfytrebil.player.module;

/**
 * Reply whose data is a single number, e.g. 1 when a collect, like or vote took effect and 0 when
 * it was undone.
 */
public class DataCommonMoudle extends HttpCommonModule {

    /**
     * 0 when the field is absent.
     */
    private int data;

    public int getData() {
        return data;
    }
}
