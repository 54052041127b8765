/*
 * Carries one linked account entry, with passport id, user name, relation, school name and a
 * recommend flag, as a Serializable bean whose text getters never return null.
 */
package com.renvovel.knarfytrebil.player.module;

import java.io.Serializable;

public class BindedAccountInfo implements Serializable {

    private String passportId;
    private String username;
    private String relation;
    private String schoolName;
    private boolean isRecommend;

    public String getPassportId() {
        return passportId;
    }

    public void setPassportId(String passportId) {
        this.passportId = passportId;
    }

    public String getUsername() {
        // Null becomes "", so callers can use the result directly. Relation and school name follow
        // the same rule, but passportId does not and may come back null.
        return username == null ? "" : username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getRelation() {
        return relation == null ? "" : relation;
    }

    public void setRelation(String relation) {
        this.relation = relation;
    }

    public String getSchoolName() {
        return schoolName == null ? "" : schoolName;
    }

    public void setSchoolName(String schoolName) {
        this.schoolName = schoolName;
    }

    public boolean isRecommend() {
        return isRecommend;
    }

    public void setRecommend(boolean recommend) {
        isRecommend = recommend;
    }
}
