/*
 * Token-check reply with getters only; every flag except type and needGPS is a String, so compare
 * those with equals.
 */
package com.renvovel.knarfytrebil.player.module.my;

/**
 * Reply of the token check at start: type 0 means the token is still valid, with a fresh token and
 * the same account flags as a login.
 */
public class CheckTokenInfo {

    /**
     * An absent type leaves the int default 0, the same value that marks a valid token.
     */
    private int type;
    private String token;
    private String is_entrance;
    private String unread;
    private String source;
    private String role_choose;
    /**
     * An absent needGPS leaves 0, which is not the value 1 that asks for a position.
     */
    private int needGPS;

    public int getType() {
        return type;
    }

    public String getToken() {
        return token;
    }

    public String getIs_entrance() {
        return is_entrance;
    }

    public String getUnread() {
        return unread;
    }

    public String getSource() {
        return source;
    }

    public String getRole_choose() {
        return role_choose;
    }

    public int getNeedGPS() {
        return needGPS;
    }
}
