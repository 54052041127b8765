/*
 * Shares its simple name with module.UserInfo but holds display data only and is not Serializable,
 * so check imports when using either one.
 */
package com.renvovel.knarfytrebil.player.module.colleage;

/**
 * The user shown on the credit record.
 */
public class UserInfo {

    private String nickname;
    private String avatar;

    public String getNickname() {
        return nickname;
    }

    public String getAvatar() {
        return avatar;
    }
}
