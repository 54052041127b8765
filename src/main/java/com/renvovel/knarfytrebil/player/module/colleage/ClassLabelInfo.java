/*
 * Pairs an integer class_id with a text tip; class_id is 0 and tip is null until their setters
 * run.
 */
package com.renvovel.knarfytrebil.player.module.colleage;

public class ClassLabelInfo {

    private int class_id;
    private String tip;

    public int getClass_id() {
        return class_id;
    }

    public void setClass_id(int class_id) {
        this.class_id = class_id;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }
}
