/*
 * Mutable filter that the college tab edits in place through its setters; a new instance already
 * selects smart sort with any form.
 */
package com.renvovel.knarfytrebil.player.module.colleage;

/**
 * Course list filter chosen in the college tab. sort 0 smart, 1 hot, 2 new; form 0 any, 1 pictures,
 * 2 media. Both start at 0.
 */
public class ScreeningConditions {

    private int sort;
    private int form;

    public int getSort() {
        return sort;
    }

    public void setSort(int sort) {
        this.sort = sort;
    }

    public int getForm() {
        return form;
    }

    public void setForm(int form) {
        this.form = form;
    }
}
