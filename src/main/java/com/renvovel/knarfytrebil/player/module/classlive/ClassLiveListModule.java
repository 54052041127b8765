/*
 * Extends BaseModel with a ClassLiveListInfo payload, whose list, oldList, lastId and hasMore
 * fields describe one page of live entries.
 */
package com.renvovel.knarfytrebil.player.module.classlive;

import com.renvovel.knarfytrebil.player.module.newapi.BaseModel;

public class ClassLiveListModule extends BaseModel {
    private ClassLiveListInfo data;

    public ClassLiveListInfo getData() {
        return data;
    }

    public void setData(ClassLiveListInfo data) {
        this.data = data;
    }
}
