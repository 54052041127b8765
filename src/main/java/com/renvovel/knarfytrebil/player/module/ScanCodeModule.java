/*
 * Attaches a ScanCodeInfo payload to the HttpCommonModule base; the field is null until setData is
 * called.
 */
package com.renvovel.knarfytrebil.player.module;

/**
 * 当面付
 */

public class ScanCodeModule extends HttpCommonModule {

    private ScanCodeInfo data;

    public ScanCodeInfo getData() {
        return data;
    }

    public void setData(ScanCodeInfo data) {
        this.data = data;
    }
}
