/*
 * Adds a single data field holding a CollegeElective to the shared HttpCommonModule base; it is
 * null until setData is called.
 */
package com.renvovel.knarfytrebil.player.module.colleage;

import com.renvovel.knarfytrebil.player.module.HttpCommonModule;

public class CollegeElectiveModule extends HttpCommonModule {
    private CollegeElective data;

    public CollegeElective getData() {
        return data;
    }

    public void setData(CollegeElective data) {
        this.data = data;
    }
}
