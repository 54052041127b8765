/*
 * Read-only reply of the order check.
 */
package com.renvovel.knarfytrebil.player.module;

/**
 * Reply of the one-key order check: check 1 means an unpaid order is pending; token is the
 * temporary socket token for the random call.
 */
public class OneKeyCheckOrderInfo {

    /**
     * 1 means an unpaid order is pending. Any other value, including a missing field read as 0,
     * means no order is pending.
     */
    private int check;
    private String token;

    public int getCheck() {
        return check;
    }

    public String getToken() {
        return token;
    }
}
