/*
 * Wraps one TopicPageInfo as the data of an HttpCommonModule, null until setData runs.
 */
package com.renvovel.knarfytrebil.player.module.colleage;

import com.renvovel.knarfytrebil.player.module.HttpCommonModule;

public class TopicPageModule extends HttpCommonModule {

    private TopicPageInfo data;

    public TopicPageInfo getData() {
        return data;
    }

    public void setData(TopicPageInfo data) {
        this.data = data;
    }



}
