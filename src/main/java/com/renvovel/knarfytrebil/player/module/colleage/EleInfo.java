/*
 * Holds the id, name and score of one elective entry as Strings.
 */
package com.renvovel.knarfytrebil.player.module.colleage;

public class EleInfo {


    private String elective_id;
    private String elective_name;
    private String elective_score;

    public String getElective_id() {
        return elective_id;
    }

    public void setElective_id(String elective_id) {
        this.elective_id = elective_id;
    }

    /**
     * The name and score getters turn null into an empty string, so display code can use them
     * directly. getElective_id has no such fallback and may return null.
     */
    public String getElective_name() {
        return elective_name == null ? "" : elective_name;
    }

    public void setElective_name(String elective_name) {
        this.elective_name = elective_name;
    }

    public String getElective_score() {
        return elective_score == null ? "" : elective_score;
    }

    public void setElective_score(String elective_score) {
        this.elective_score = elective_score;
    }
}
