/*
 * Couples HttpCommonModule with a SendMessageInfo payload, exposed only through a plain getter and
 * setter pair.
 */
package com.renvovel.knarfytrebil.player.module;

public class SendMessageModule extends HttpCommonModule{
    private SendMessageInfo data;

    public SendMessageInfo getData() {
        return data;
    }

    public void setData(SendMessageInfo data) {
        this.data = data;
    }
}
