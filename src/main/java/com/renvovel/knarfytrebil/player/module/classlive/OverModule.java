/*
 * Attaches an OverInfo payload to BaseMessageModule; getData returns null until setData stores
 * one.
 */
package com.renvovel.knarfytrebil.player.module.classlive;

import com.renvovel.knarfytrebil.player.websocket.module.BaseMessageModule;

// 课程结束信息
public class OverModule extends BaseMessageModule {

    private OverInfo data;

    public OverInfo getData() {
        return data;
    }

    public void setData(OverInfo data) {
        this.data = data;
    }
}
