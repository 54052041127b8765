/*
 * Serializable so the account can travel in an Intent extra; it declares no serialVersionUID, so
 * Java derives one from the class shape and adding or removing fields changes it.
 */
package com.renvovel.knarfytrebil.player.module;

import java.io.Serializable;

/**
 * Chat account of the live list (the IM user name and password); passed to the player screen as an
 * intent extra, so it is Serializable.
 */
public class UserInfo implements Serializable {

    private String username;
    private String password;

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
