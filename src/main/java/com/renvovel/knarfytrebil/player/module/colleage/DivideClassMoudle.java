/*
 * Wraps one DivideClassInfo as the data of an HttpCommonModule; it stays null until setData runs.
 */
package com.renvovel.knarfytrebil.player.module.colleage;

import com.renvovel.knarfytrebil.player.module.HttpCommonModule;

public class DivideClassMoudle extends HttpCommonModule {

    private DivideClassInfo data;

    public DivideClassInfo getData() {
        return data;
    }

    public void setData(DivideClassInfo data) {
        this.data = data;
    }

}
