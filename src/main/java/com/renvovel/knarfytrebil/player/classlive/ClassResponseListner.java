/*
 * Callback handed LiveMessages; ClassIMActivity's implementation also accepts null.
 */
package com.renvovel.knarfytrebil.player.classlive;

import com.renvovel.knarfytrebil.player.module.classlive.LiveMessage;

public interface ClassResponseListner {
    void onResponse(LiveMessage liveMessage);
}
