/*
 * Holds two String values, user_money and radish, each with a get/set pair and no null handling.
 */
package com.renvovel.knarfytrebil.player.module.my;

public class AccountInfo {

    private String user_money;

    public String getUser_money() {
        return user_money;
    }

    public void setUser_money(String user_money) {
        this.user_money = user_money;
    }

    public String getRadish() {
        return radish;
    }

    public void setRadish(String radish) {
        this.radish = radish;
    }

    private String radish;

    /**
     * Prints both fields inside quotes. A field that is null appears as the word null within the
     * quotes, because string concatenation renders null that way.
     */
    @Override
    public String toString() {
        return "AccountInfo{" +
                "user_money='" + user_money + '\'' +
                ", radish='" + radish + '\'' +
                '}';
    }
}
