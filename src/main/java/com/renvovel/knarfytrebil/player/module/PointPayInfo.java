/*
 * Holds the outcome of a point payment; total is kept as a String, so callers parse it before
 * doing any arithmetic.
 */
package com.renvovel.knarfytrebil.player.module;

/**
 * Reply of the point payment: type 1 paid in full, type 2 the rest (total) must be paid by Alipay.
 */
public class PointPayInfo {

    private int type;
    private String total;

    public int getType() {
        return type;
    }

    public String getTotal() {
        return total;
    }
}
