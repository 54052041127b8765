/*
 * Holds a list of IndexConsultantInfo as HttpCommonModule data; the list stays null until setData
 * runs.
 */
package com.renvovel.knarfytrebil.player.module;

import java.util.List;

public class MatchConstantModule extends HttpCommonModule {

    private List<IndexConsultantInfo> data;



    public List<IndexConsultantInfo> getData() {
        return data;
    }

    public void setData(List<IndexConsultantInfo> data) {
        this.data = data;
    }

}
