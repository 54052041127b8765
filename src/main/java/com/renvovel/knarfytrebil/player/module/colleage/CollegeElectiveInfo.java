/*
 * A mutable holder for one elective entry, with five String fields and plain get/set pairs.
 */
package com.renvovel.knarfytrebil.player.module.colleage;

public class CollegeElectiveInfo {


    private String elective_id;
    private String elective_name;
    private String intro;
    private String is_select;
    private String old_select;

    /**
     * old_select and is_select are stored as separate strings and are never compared or synced
     * here, so any code that needs both must set each one.
     */
    public String getOld_select() {
        return old_select;
    }

    public void setOld_select(String old_select) {
        this.old_select = old_select;
    }

    public String getElective_id() {
        return elective_id;
    }

    public void setElective_id(String elective_id) {
        this.elective_id = elective_id;
    }

    /**
     * Only this getter turns null into an empty string, so elective_name can be put into text
     * without a null check; the other four getters may return null.
     */
    public String getElective_name() {
        return elective_name == null ? "" : elective_name;
    }

    public void setElective_name(String elective_name) {
        this.elective_name = elective_name;
    }

    public String getIntro() {
        return intro;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public String getIs_select() {
        return is_select;
    }

    public void setIs_select(String is_select) {
        this.is_select = is_select;
    }
}
