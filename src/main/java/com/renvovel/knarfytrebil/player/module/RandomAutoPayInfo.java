/*
 * Holds a single paid amount as a float, which reads as 0 until the setter assigns one.
 */
package com.renvovel.knarfytrebil.player.module;

public class RandomAutoPayInfo {
    private float amount_paid;

    public float getAmount_paid() {
        return amount_paid;
    }

    public void setAmount_paid(float amount_paid) {
        this.amount_paid = amount_paid;
    }
}
