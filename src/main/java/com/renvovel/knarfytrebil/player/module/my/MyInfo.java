/*
 * The profile reply: read-only coded fields plus a public rules object that decides how each
 * profile row behaves; all codes are Strings, so compare them with equals, e.g.
 * "1".equals(getSex()), which also tolerates null.
 */
package com.renvovel.knarfytrebil.player.module.my;

/**
 * The user's profile. sex and role_choose are codes ("1" male / parent, "2" female / student),
 * birthday "0" or empty means unset, check 1 means a password is set. rules says per profile row
 * whether it is editable.
 */
public class MyInfo {

    private String avatar;
    private String nickname;
    private String sex;
    /**
     * Check "0", empty and null before parsing birthday as a date.
     */
    private String birthday;
    private String role_choose;
    private String channel;
    private String mobile;
    private String city;
    /**
     * An absent check leaves 0, read as no password set.
     */
    private int check;
    private String pushtag;

    /**
     * Read directly as a field by the profile screen; null when the server sends no rules.
     */
    public Rules rules;

    public String getAvatar() {
        return avatar;
    }

    public String getNickname() {
        return nickname;
    }

    public String getSex() {
        return sex;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getRole_choose() {
        return role_choose;
    }

    public String getChannel() {
        return channel;
    }

    public String getMobile() {
        return mobile;
    }

    public String getCity() {
        return city;
    }

    public int getCheck() {
        return check;
    }

    public String getPushtag() {
        return pushtag;
    }

    /**
     * One code per profile row: "1" not clickable, "2" hidden, anything else normal.
     */
    public static class Rules {
        /**
         * Public fields with no default, so any row code the server omits is null.
         */
        public String avatar;
        public String nickname;
        public String role_choose;
        /**
         * relation, recommend, address and password govern rows that have no matching field in
         * MyInfo.
         */
        public String relation;
        public String recommend;
        public String sex;
        public String birthday;
        public String address;
        public String mobile;
        public String password;
    }
}
