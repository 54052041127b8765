/*
 * Pairs the HttpCommonModule base with a PointPayInfo payload, which is null until setData assigns
 * it.
 */
package com.renvovel.knarfytrebil.player.module;

/**
 * 积分支付
 */

public class PointPay extends HttpCommonModule {
    private PointPayInfo data;

    public PointPayInfo getData() {
        return data;
    }

    public void setData(PointPayInfo data) {
        this.data = data;
    }
}
