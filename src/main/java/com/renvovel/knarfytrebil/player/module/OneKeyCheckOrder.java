/*
 * Wraps a OneKeyCheckOrderInfo payload in an HttpCommonModule response; data stays null until
 * setData runs.
 */
package com.renvovel.knarfytrebil.player.module;

/**
 * 一键支付查询
 */

public class OneKeyCheckOrder extends HttpCommonModule {
    private OneKeyCheckOrderInfo data;

    public OneKeyCheckOrderInfo getData() {
        return data;
    }

    public void setData(OneKeyCheckOrderInfo data) {
        this.data = data;
    }
}
