/*
 * Recharge-order reply; an absent code leaves the int default 0, the same value as a created
 * order.
 */
package com.renvovel.knarfytrebil.player.module.my;

/**
 * Recharge order: code 0 when the order was created, with its order number.
 */
public class TradeInfo {

    private int code;
    private String order_sn;

    public int getCode() {
        return code;
    }

    public String getOrder_sn() {
        return order_sn;
    }
}
