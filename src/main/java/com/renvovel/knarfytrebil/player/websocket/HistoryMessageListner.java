package com.renvovel.knarfytrebil.player.websocket;

import com.renvovel.knarfytrebil.player.websocket.module.ReceiveHistoryMessageInfo;

/**
 * Callback that receives a ReceiveHistoryMessageInfo.
 */
public interface HistoryMessageListner {
    void onResponse(ReceiveHistoryMessageInfo info);
}
