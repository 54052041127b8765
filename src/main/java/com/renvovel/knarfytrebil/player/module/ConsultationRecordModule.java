/*
 * Wraps one ConsultationRecordPageCount as data on top of HttpCommonModule; it is null until
 * setData runs.
 */
package com.renvovel.knarfytrebil.player.module;

public class ConsultationRecordModule extends HttpCommonModule {

    private ConsultationRecordPageCount data;

    public ConsultationRecordPageCount getData() {
        return data;
    }

    public void setData(ConsultationRecordPageCount data) {
        this.data = data;
    }
}
