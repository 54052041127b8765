/*
 * Wraps a ConsultationLogInfo payload as the data field of a BaseModel response.
 */
package com.renvovel.knarfytrebil.player.module.newapi;

public class ConsultationLogModule extends BaseModel {

    private ConsultationLogInfo data;

    public ConsultationLogInfo getData() {
        return data;
    }

    public void setData(ConsultationLogInfo data) {
        this.data = data;
    }
}
