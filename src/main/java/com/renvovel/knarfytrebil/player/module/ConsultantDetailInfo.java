/*
 * Read-only view of a counsellor's detail fields.
 */
package com.renvovel.knarfytrebil.player.module;

import java.util.ArrayList;
import java.util.List;

/**
 * Detail of one counsellor: skill tags, introduction and price per minute.
 */
public class ConsultantDetailInfo {

    /**
     * Starts empty, so SkillAdapter gets a list even when the reply omits tags.
     */
    private List<String> advantage = new ArrayList<>();
    private String intro;
    /**
     * Price per minute as a number, unlike the String prices of the list models.
     */
    private float price;

    public List<String> getAdvantage() {
        return advantage;
    }

    public String getIntro() {
        return intro;
    }

    public float getPrice() {
        return price;
    }
}
