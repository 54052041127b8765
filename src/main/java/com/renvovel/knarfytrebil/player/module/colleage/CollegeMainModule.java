/*
 * Wraps one CollegeMainInfo as the data of an HttpCommonModule; it stays null until setData runs.
 */
package com.renvovel.knarfytrebil.player.module.colleage;

import com.renvovel.knarfytrebil.player.module.HttpCommonModule;

public class CollegeMainModule extends HttpCommonModule {

    private CollegeMainInfo data;

    public CollegeMainInfo getData() {
        return data;
    }

    public void setData(CollegeMainInfo data) {
        this.data = data;
    }


}
