/*
 * Adds a single data field holding a CourseDetailInfo to the shared HttpCommonModule base; data is
 * null until it is set.
 */
package com.renvovel.knarfytrebil.player.module.colleage;

import com.renvovel.knarfytrebil.player.module.HttpCommonModule;

public class CourseDetailMoudle extends HttpCommonModule {
    private CourseDetailInfo data;

    public CourseDetailInfo getData() {
        return data;
    }

    public void setData(CourseDetailInfo data) {
        this.data = data;
    }


}
