/*
 * Carries a JoinInfo payload on BaseMessageModule, bringing course id, online count and mute state
 * together in one message.
 */
package com.renvovel.knarfytrebil.player.module.classlive;

import com.renvovel.knarfytrebil.player.websocket.module.BaseMessageModule;

public class JoinModule extends BaseMessageModule {
    private JoinInfo data;

    public JoinInfo getData() {
        return data;
    }

    public void setData(JoinInfo data) {
        this.data = data;
    }
}
