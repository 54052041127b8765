/*
 * Holds what the server pushes when a call is matched, as three nested beans, each filled field by
 * field through its setters and read back through its getters. Every part starts as null and stays
 * null unless its setter runs. No value is checked or copied: whatever the setter is given is what
 * the getter returns.
 */
package com.renvovel.knarfytrebil.player.websocket.module;

/**
 * Payload of NotifyBillMessage ("audio/match"): the voip account to call with, the matched
 * counselor and the order of the call.
 */
public class NotifyBillInfo {
    /**
     * Null until setVoip runs, so a reader of the call details must handle its absence.
     */
    private Voip voip;

    private Counselor counselor;

    private Order order;

    public Voip getVoip() {
        return voip;
    }

    public void setVoip(Voip voip) {
        this.voip = voip;
    }

    public Counselor getCounselor() {
        return counselor;
    }

    public void setCounselor(Counselor counselor) {
        this.counselor = counselor;
    }

    public Order getOrder() {
        return order;
    }

    public void setOrder(Order order) {
        this.order = order;
    }

    /**
     * SIP server, the caller's account and password, and the number to call.
     */
    public static class Voip {
        /**
         * No Voip field is validated or trimmed, so an empty or null value reaches whoever reads
         * it unchanged.
         */
        private String server;

        private String account;

        private String password;

        private String called;

        public String getServer() {
            return server;
        }

        public void setServer(String server) {
            this.server = server;
        }

        public String getAccount() {
            return account;
        }

        public void setAccount(String account) {
            this.account = account;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public String getCalled() {
            return called;
        }

        public void setCalled(String called) {
            this.called = called;
        }
    }

    /**
     * Counselor carries only display data, and avatar is kept as a plain string with no check on
     * its form.
     */
    public static class Counselor {
        private String name;

        private String avatar;

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAvatar() {
            return avatar;
        }

        public void setAvatar(String avatar) {
            this.avatar = avatar;
        }
    }

    /**
     * Carries only the order id, a String like the orderId in ReportCallInfo.
     */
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
