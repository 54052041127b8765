/*
 * Adds a Data payload to the common reply fields inherited from HttpCommonModule.
 */
package com.renvovel.knarfytrebil.player.module.colleage;

import com.renvovel.knarfytrebil.player.module.HttpCommonModule;

/**
 * Reply of college/score: the user and the credits earned.
 */
public class CollegeRecordModule extends HttpCommonModule {

    private Data data;

    public Data getData() {
        return data;
    }
}
