/*
 * Extends newapi BaseModel rather than HttpCommonModule and adds one AttentInfoList data field,
 * null until set.
 */
package com.renvovel.knarfytrebil.player.module.my;

import com.renvovel.knarfytrebil.player.module.newapi.BaseModel;

public class AttentModel extends BaseModel{

    private AttentInfoList data;

    public AttentInfoList getData() {
        return data;
    }

    public void setData(AttentInfoList data) {
        this.data = data;
    }
}
