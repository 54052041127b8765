/*
 * Wraps one RankModuleData as HttpCommonModule data, null until set.
 */
package com.renvovel.knarfytrebil.player.module.colleage;

import com.renvovel.knarfytrebil.player.module.HttpCommonModule;

public class RankModule extends HttpCommonModule {


    private RankModuleData data;

    public RankModuleData getData() {
        return data;
    }

    public void setData(RankModuleData data) {
        this.data = data;
    }
}
