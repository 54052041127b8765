/*
 * Extends BaseModel with a list of ClassTagInfo entries as its payload.
 */
package com.renvovel.knarfytrebil.player.module.classlive;

import com.renvovel.knarfytrebil.player.module.newapi.BaseModel;

import java.util.List;

public class ClassTagModule extends BaseModel{
    private List<ClassTagInfo> data;

    public List<ClassTagInfo> getData() {
        return data;
    }

    /**
     * Stores the caller's list reference as it is, so later changes to that list show through
     * getData.
     */
    public void setData(List<ClassTagInfo> data) {
        this.data = data;
    }
}
