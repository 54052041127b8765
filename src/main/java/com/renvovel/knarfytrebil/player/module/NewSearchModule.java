/*
 * Wraps one NewConsultationList as data on top of HttpCommonModule; it is null until setData runs.
 */
package com.renvovel.knarfytrebil.player.module;

public class NewSearchModule extends HttpCommonModule{

    private NewConsultationList data;

    public NewConsultationList getData() {
        return data;
    }

    public void setData(NewConsultationList data) {
        this.data = data;
    }
}
