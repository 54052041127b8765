/*
 * Wraps one MyTopicInfo as HttpCommonModule data, null until setData runs.
 */
package com.renvovel.knarfytrebil.player.module.colleage;

import com.renvovel.knarfytrebil.player.module.HttpCommonModule;

public class MyTopicModule extends HttpCommonModule {

    private MyTopicInfo data;

    public MyTopicInfo getData() {
        return data;
    }

    public void setData(MyTopicInfo data) {
        this.data = data;
    }
}
