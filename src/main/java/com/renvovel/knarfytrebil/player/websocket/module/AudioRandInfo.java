/*
 * The order id sits two levels down: getOrder returns null until set, so it needs a check before
 * getOrderId is read.
 */
package com.renvovel.knarfytrebil.player.websocket.module;

/**
 * Payload of AudioRandMessage (reply to "audio/call"): the order opened for the call.
 */
public class AudioRandInfo {
    private Order order;

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    public static class Order {
        private String orderId;

        public String getOrderId() {
            return orderId;
        }

        public void setOrderId(String orderId) {
            this.orderId = orderId;
        }
    }
}
