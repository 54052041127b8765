/*
 * Adds a single data field holding a CourseDetailInfoH5 to the shared HttpCommonModule base; data
 * is null until it is set.
 */
package com.renvovel.knarfytrebil.player.module.colleage;

import com.renvovel.knarfytrebil.player.module.HttpCommonModule;

public class CourseDetailH5Moudle  extends HttpCommonModule {
    private CourseDetailInfoH5 data;

    public CourseDetailInfoH5 getData() {
        return data;
    }

    public void setData(CourseDetailInfoH5 data) {
        this.data = data;
    }
}
