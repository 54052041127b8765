/*
 * Payload holding a single int counselor id, carried by AssignAudioCallMessage; it reads 0 until
 * set.
 */
package com.renvovel.knarfytrebil.player.websocket.module;

public class AssignAudioCallInfo {
    private int counselorId;

    public int getCounselorId() {
        return counselorId;
    }

    public void setCounselorId(int counselorId) {
        this.counselorId = counselorId;
    }
}
