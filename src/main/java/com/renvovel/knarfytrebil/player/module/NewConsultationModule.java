/*
 * Wraps one NewConsultationIndex as the data of an HttpCommonModule, null until set.
 */
package com.renvovel.knarfytrebil.player.module;

public class NewConsultationModule extends HttpCommonModule {

    private NewConsultationIndex data;

    public NewConsultationIndex getData() {
        return data;
    }

    public void setData(NewConsultationIndex data) {
        this.data = data;
    }
}
