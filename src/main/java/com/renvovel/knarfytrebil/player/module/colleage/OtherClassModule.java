/*
 * Wraps one OtherClassInfo as the data of an HttpCommonModule; it stays null until setData runs.
 */
package com.renvovel.knarfytrebil.player.module.colleage;

import com.renvovel.knarfytrebil.player.module.HttpCommonModule;

public class OtherClassModule extends HttpCommonModule {

    private OtherClassInfo data;


    public OtherClassInfo getData() {
        return data;
    }

    public void setData(OtherClassInfo data) {
        this.data = data;
    }


}
