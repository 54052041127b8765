/*
 * Holds two RankInfo lists named desc and asc, plus one MyRank named mine. Both lists start empty
 * while mine starts null. The setters store the given list itself, so passing null replaces the
 * empty default.
 */
package com.renvovel.knarfytrebil.player.module.colleage;

import java.util.ArrayList;
import java.util.List;

public class RankModuleData {

    private List<RankInfo> desc = new ArrayList<>();
    private List<RankInfo> asc = new ArrayList<>();
    private MyRank mine;

    public List<RankInfo> getDesc() {
        return desc;
    }

    public void setDesc(List<RankInfo> desc) {
        this.desc = desc;
    }

    public List<RankInfo> getAsc() {
        return asc;
    }

    public void setAsc(List<RankInfo> asc) {
        this.asc = asc;
    }

    public MyRank getMine() {
        return mine;
    }

    public void setMine(MyRank mine) {
        this.mine = mine;
    }


}
