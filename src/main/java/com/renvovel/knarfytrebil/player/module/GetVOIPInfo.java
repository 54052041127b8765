/*
 * Carries four strings for a VOIP call, counselor, user, voip_add and voip_pass, each handed back
 * exactly as set and null until then.
 */
package com.renvovel.knarfytrebil.player.module;

public class GetVOIPInfo {

    /**
     * counselor and user are plain strings; nothing here links them to a ConsultantInfo.
     */
    private String counselor;

    private String user;

    private String voip_add;

    private String voip_pass;

    public String getCounselor() {
        return counselor;
    }

    public String getUser() {
        return user;
    }

    public void setCounselor(String counselor) {
        this.counselor = counselor;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getVoip_add() {
        return voip_add;
    }

    public void setVoip_add(String voip_add) {
        this.voip_add = voip_add;
    }

    public String getVoip_pass() {
        return voip_pass;
    }

    public void setVoip_pass(String voip_pass) {
        this.voip_pass = voip_pass;
    }
}
