/*
 * Read-only holder of a major course; all four fields, pro_score and level included, are Strings,
 * so parse pro_score before any arithmetic.
 */
package com.renvovel.knarfytrebil.player.module.colleage;

/**
 * The major course in the credit record: level, id, name and score.
 */
public class ProInfo {

    private String pro_id;
    private String pro_name;
    private String pro_score;
    private String level;

    public String getPro_id() {
        return pro_id;
    }

    public String getPro_name() {
        return pro_name;
    }

    public String getPro_score() {
        return pro_score;
    }

    public String getLevel() {
        return level;
    }
}
