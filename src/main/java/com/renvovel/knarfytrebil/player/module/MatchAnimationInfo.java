/*
 * Carries seven string fields, each with its own getter and setter and no checks. It is
 * Serializable, so it can go through Java serialization as the payload of a MatchAnimationModule.
 */
package com.renvovel.knarfytrebil.player.module;

import java.io.Serializable;

public class MatchAnimationInfo implements Serializable {

    private String counselor;
    private String username;
    private String avatar;
    private String consultantId;

    /**
     * user is kept apart from username, and no code ties the two values together.
     */
    private String user;

    /**
     * voip_add and voip_pass keep the underscore in their accessor names as well, as getVoip_add
     * and setVoip_pass.
     */
    private String voip_add;
    private String voip_pass;
    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getConsultantId() {
        return consultantId;
    }

    public void setConsultantId(String consultantId) {
        this.consultantId = consultantId;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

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
