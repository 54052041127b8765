/*
 * Carries a RandomAutoPayInfo payload on top of HttpCommonModule; getData returns null if nothing
 * was set.
 */
package com.renvovel.knarfytrebil.player.module;

/**
 * 当面付-自动支付回调
 */

public class RandomAutoPay extends HttpCommonModule {

    private RandomAutoPayInfo data;

    public RandomAutoPayInfo getData() {
        return data;
    }

    public void setData(RandomAutoPayInfo data) {
        this.data = data;
    }
}
