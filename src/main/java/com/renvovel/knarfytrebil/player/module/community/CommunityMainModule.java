/*
 * Adds a single data field holding a CommunityPageCount to the shared HttpCommonModule base; data
 * is null until it is set.
 */
package com.renvovel.knarfytrebil.player.module.community;

import com.renvovel.knarfytrebil.player.module.HttpCommonModule;

public class CommunityMainModule extends HttpCommonModule {
    private CommunityPageCount data;

    public CommunityPageCount getData() {
        return data;
    }

    public void setData(CommunityPageCount data) {
        this.data = data;
    }
}
