/*
 * Extends newapi BaseModel rather than HttpCommonModule and adds one CourseCollectData data field,
 * null until set.
 */
package com.renvovel.knarfytrebil.player.module.my;

import com.renvovel.knarfytrebil.player.module.newapi.BaseModel;

public class CourseCollectModule extends BaseModel {

    private CourseCollectData data;

    public CourseCollectData getData() {
        return data;
    }

    public void setData(CourseCollectData data) {
        this.data = data;
    }
}
