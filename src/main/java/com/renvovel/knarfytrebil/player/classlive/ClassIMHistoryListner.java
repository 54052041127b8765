/*
 * Callback interface that delivers a HistoryMessageModule to its implementer.
 */
package com.renvovel.knarfytrebil.player.classlive;

import com.renvovel.knarfytrebil.player.module.classlive.HistoryMessageModule;

public interface ClassIMHistoryListner {
    void onResponse(HistoryMessageModule module);
}
