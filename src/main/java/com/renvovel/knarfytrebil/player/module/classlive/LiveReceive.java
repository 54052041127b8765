/*
 * Wraps a single LiveMessage on BaseMessageModule, whereas HistoryMessageModule carries a list of
 * them.
 */
package com.renvovel.knarfytrebil.player.module.classlive;

import com.renvovel.knarfytrebil.player.websocket.module.BaseMessageModule;

public class LiveReceive extends BaseMessageModule {
    private LiveMessage data;

    public LiveMessage getData() {
        return data;
    }

    public void setData(LiveMessage data) {
        this.data = data;
    }
}
