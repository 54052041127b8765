/*
 * Pairs BaseModel with one ClassDetailInfo payload, which stays null until setData assigns it
 * through the setter below.
 */
package com.renvovel.knarfytrebil.player.module.classlive;

import com.renvovel.knarfytrebil.player.module.newapi.BaseModel;

public class ClassDetailModule extends BaseModel {
    private ClassDetailInfo data;

    public ClassDetailInfo getData() {
        return data;
    }

    public void setData(ClassDetailInfo data) {
        this.data = data;
    }
}
