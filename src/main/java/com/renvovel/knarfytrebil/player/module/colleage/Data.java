/*
 * Pairs a CollegeInfo with a UserInfo. Both fields are public, so they can be read or replaced
 * directly as well as through the accessors.
 */
package com.renvovel.knarfytrebil.player.module.colleage;

public class Data {

    public CollegeInfo getCollege() {
        return college;
    }

    public void setCollege(CollegeInfo college) {
        this.college = college;
    }

    public UserInfo getUser() {
        return user;
    }

    public void setUser(UserInfo user) {
        this.user = user;
    }

    public CollegeInfo college;
    public UserInfo user;


}
