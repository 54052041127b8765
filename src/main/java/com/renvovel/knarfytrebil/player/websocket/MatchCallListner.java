package com.renvovel.knarfytrebil.player.websocket;

/**
 * Callback that receives the message as a plain String.
 */
public interface MatchCallListner {
    void onResponse(String message);
}
