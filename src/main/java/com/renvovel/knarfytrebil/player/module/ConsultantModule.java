/*
 * Wraps a list of ConsultantInfo that starts empty rather than null; toString prints it as "data =
 * " followed by the list's own text.
 */
package com.renvovel.knarfytrebil.player.module;

import java.util.ArrayList;
import java.util.List;

public class ConsultantModule {

    private List<ConsultantInfo> data = new ArrayList<>();

    public List<ConsultantInfo> getData() {
        return data;
    }

    public void setData(List<ConsultantInfo> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return "data = " + data;
    }

}
