/*
 * Groups three parts behind get/set pairs: an inner Info with score and tips strings, a list of
 * EleInfo entries and one ProInfo object.
 */
package com.renvovel.knarfytrebil.player.module.colleage;

import java.util.List;

public class CollegeInfo {

    /**
     * Info is a non-static inner class, so creating one directly needs an enclosing CollegeInfo
     * instance; its fields are public as well, so they can be read without the getters.
     */
    public class Info {

        public String score;
        public String tips;

        public String getScore() {
            return score;
        }

        public void setScore(String score) {
            this.score = score;
        }

        public String getTips() {
            return tips;
        }

        public void setTips(String tips) {
            this.tips = tips;
        }


    }

    private Info info;
    /**
     * ele has no default value, so getEle returns null, not an empty list, until setEle is called.
     */
    private List<EleInfo> ele;
    private ProInfo pro;

    public Info getInfo() {
        return info;
    }

    public void setInfo(Info info) {
        this.info = info;
    }

    public List<EleInfo> getEle() {
        return ele;
    }

    public void setEle(List<EleInfo> ele) {
        this.ele = ele;
    }

    public ProInfo getPro() {
        return pro;
    }

    public void setPro(ProInfo pro) {
        this.pro = pro;
    }
}
