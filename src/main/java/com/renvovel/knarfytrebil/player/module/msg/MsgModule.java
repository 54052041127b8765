/*
 * Adds one MsgInfoPageCount data field to the shared HttpCommonModule base; data is null until it
 * is set.
 */
package com.renvovel.knarfytrebil.player.module.msg;

import com.renvovel.knarfytrebil.player.module.HttpCommonModule;

public class MsgModule extends HttpCommonModule {
    private MsgInfoPageCount data;

    public MsgInfoPageCount getData() {
        return data;
    }

    public void setData(MsgInfoPageCount data) {
        this.data = data;
    }
}
