/*
 * Adds one MsgInfo data field to the shared HttpCommonModule base; data is null until it is set.
 */
package com.renvovel.knarfytrebil.player.module.msg;

import com.renvovel.knarfytrebil.player.module.HttpCommonModule;

public class MsgDetailModule extends HttpCommonModule {
    private MsgInfo data;

    public MsgInfo getData() {
        return data;
    }

    public void setData(MsgInfo data) {
        this.data = data;
    }
}
