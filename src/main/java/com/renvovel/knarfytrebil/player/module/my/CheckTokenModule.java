/*
 * Adds one CheckTokenInfo data field to the shared HttpCommonModule base; data is null until it is
 * set.
 */
package com.renvovel.knarfytrebil.player.module.my;

import com.renvovel.knarfytrebil.player.module.HttpCommonModule;

public class CheckTokenModule extends HttpCommonModule {
    private CheckTokenInfo data;

    public CheckTokenInfo getData() {
        return data;
    }

    public void setData(CheckTokenInfo data) {
        this.data = data;
    }
}
