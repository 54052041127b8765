/*
 * Holds a single sns_id string, which is null until setSns_id assigns it.
 */
package com.renvovel.knarfytrebil.player.module;

public class SendMessageInfo {
    private String sns_id;

    public String getSns_id() {
        return sns_id;
    }

    public void setSns_id(String sns_id) {
        this.sns_id = sns_id;
    }
}
