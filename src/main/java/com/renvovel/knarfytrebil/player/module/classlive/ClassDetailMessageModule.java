/*
 * Extends BaseModel with a ClassDetailMessageData payload, which holds a page of course messages
 * together with the courseId, lastId and hasMore paging fields.
 */
package com.renvovel.knarfytrebil.player.module.classlive;

import com.renvovel.knarfytrebil.player.module.newapi.BaseModel;

public class ClassDetailMessageModule extends BaseModel{
    private ClassDetailMessageData data;

    public ClassDetailMessageData getData() {
        return data;
    }

    public void setData(ClassDetailMessageData data) {
        this.data = data;
    }
}
