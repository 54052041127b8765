/*
 * A plain bean describing one call's progress. status and voipStatus are bare int codes that are
 * not defined here, and any int left unset reads as 0.
 */
package com.renvovel.knarfytrebil.player.websocket.module;

/**
 * Payload of ReportCallMessage ("audio/report"): a call's progress for one order, with the call
 * status, the voip status, a text note and the duration in whole seconds.
 */
public class ReportCallInfo {
    private String orderId;

    private int status;

    private int voipStatus;

    /**
     * Holds the text note, null unless set.
     */
    private String extension;

    /**
     * Whole seconds as an int, so any fraction of a second is dropped before it gets here. It
     * reads 0 unless set.
     */
    private int duration;

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getVoipStatus() {
        return voipStatus;
    }

    public void setVoipStatus(int voipStatus) {
        this.voipStatus = voipStatus;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }
}
