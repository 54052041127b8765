package com.renvovel.knarfytrebil.player.module.my;

import com.renvovel.knarfytrebil.player.module.HttpCommonModule;

/**
 * Adds one TradeInfo data field to the shared HttpCommonModule base; data is null until it is set.
 */
public class TradeInfoModule  extends HttpCommonModule {
    private TradeInfo data;

    public TradeInfo getData() {
        return data;
    }

    public void setData(TradeInfo data) {
        this.data = data;
    }
}
