/*
 * Carries a ForbiddenInfo payload on BaseMessageModule, tying a change in mute state to a course
 * id.
 */
package com.renvovel.knarfytrebil.player.module.classlive;

import com.renvovel.knarfytrebil.player.websocket.module.BaseMessageModule;

public class ForbiddenModule extends BaseMessageModule {
    private ForbiddenInfo data;

    public ForbiddenInfo getData() {
        return data;
    }

    public void setData(ForbiddenInfo data) {
        this.data = data;
    }
}
