/*
 * Adds a single data field holding a CollegeCoursePageMoudle to the shared HttpCommonModule base;
 * data stays null until setData is called.
 */
package com.renvovel.knarfytrebil.player.module.colleage;

import com.renvovel.knarfytrebil.player.module.HttpCommonModule;

public class CollegeCourseMoudle extends HttpCommonModule {
    private CollegeCoursePageMoudle data;

    public CollegeCoursePageMoudle getData() {
        return data;
    }

    public void setData(CollegeCoursePageMoudle data) {
        this.data = data;
    }


}
