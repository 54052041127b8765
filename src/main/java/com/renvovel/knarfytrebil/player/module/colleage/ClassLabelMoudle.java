/*
 * Holds ClassLabelInfo items as HttpCommonModule data. The list starts empty rather than null, but
 * setData stores whatever list it gets, including null.
 */
package com.renvovel.knarfytrebil.player.module.colleage;

import com.renvovel.knarfytrebil.player.module.HttpCommonModule;

import java.util.ArrayList;
import java.util.List;

public class ClassLabelMoudle extends HttpCommonModule {

    private List<ClassLabelInfo> data = new ArrayList<>();


    public List<ClassLabelInfo> getData() {
        return data;
    }

    public void setData(List<ClassLabelInfo> data) {
        this.data = data;
    }
}
