/*
 * Adds one MyInfo data field to the shared HttpCommonModule base; data is null until it is set.
 */
package com.renvovel.knarfytrebil.player.module.my;

import com.renvovel.knarfytrebil.player.module.HttpCommonModule;

public class MyModule extends HttpCommonModule {
    private MyInfo data;

    public MyInfo getData() {
        return data;
    }

    public void setData(MyInfo data) {
        this.data = data;
    }
}
