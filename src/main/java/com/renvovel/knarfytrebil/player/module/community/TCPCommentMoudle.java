/*
 * Adds a single data field holding a TCPComentPageList to the shared HttpCommonModule base; data
 * is null until it is set.
 */
package com.renvovel.knarfytrebil.player.module.community;

import com.renvovel.knarfytrebil.player.module.HttpCommonModule;

public class TCPCommentMoudle extends HttpCommonModule {
    private TCPComentPageList data;


    public TCPComentPageList getData() {
        return data;
    }

    public void setData(TCPComentPageList data) {
        this.data = data;
    }
}
