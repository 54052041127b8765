/*
 * Plain holder of three String fields with getters only; check is text, so compare it with
 * "1".equals(check) rather than parsing it.
 */
package com.renvovel.knarfytrebil.player.module;

/**
 * Reply of a scanned code: check "1" means valid, name is the organisation, tips the message.
 */
public class ScanCodeInfo {

    private String check;
    private String name;
    private String tips;

    public String getCheck() {
        return check;
    }

    public String getName() {
        return name;
    }

    public String getTips() {
        return tips;
    }
}
