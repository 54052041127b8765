/*
 * Adds one CollectModulePageCount data field to the shared HttpCommonModule base; data is null
 * until it is set.
 */
package com.renvovel.knarfytrebil.player.module.my;

import com.renvovel.knarfytrebil.player.module.HttpCommonModule;

public class CollectModule extends HttpCommonModule {
    private CollectModulePageCount data;

    public CollectModulePageCount getData() {
        return data;
    }

    public void setData(CollectModulePageCount data) {
        this.data = data;
    }
}
