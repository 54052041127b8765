package com.renvovel.knarfytrebil.player.websocket;

import com.renvovel.knarfytrebil.player.websocket.module.MessageInfo;

/**
 * Callback for one MessageInfo, with needDownLoadHis passed along unchanged.
 */
public interface MessageResponseListner {
    void onRespnse(MessageInfo messageInfo, boolean needDownLoadHis);
}
