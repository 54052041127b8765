/*
 * Wraps one ConsultationMessageLogPageCount as data on top of HttpCommonModule; it is null until
 * setData runs.
 */
package com.renvovel.knarfytrebil.player.module;

public class ConsultationMessageLogModule extends HttpCommonModule {

    private ConsultationMessageLogPageCount data;

    public ConsultationMessageLogPageCount getData() {
        return data;
    }

    public void setData(ConsultationMessageLogPageCount data) {
        this.data = data;
    }
}
