package com.renvovel.knarfytrebil.player.module.my;

import com.renvovel.knarfytrebil.player.module.newapi.BaseModel;

/**
 * Extends newapi BaseModel, not HttpCommonModule; data is null until set.
 */
public class FootModule extends BaseModel {
    private MyFootInfoList data;

    public MyFootInfoList getData() {
        return data;
    }

    public void setData(MyFootInfoList data) {
        this.data = data;
    }
}
