/*
 * Reply of a follow or remind toggle; success and error come from BaseModel, and data carries only
 * the resulting state.
 */
package com.renvovel.knarfytrebil.player.module.my;

import com.renvovel.knarfytrebil.player.module.newapi.BaseModel;

/**
 * Reply of the follow and remind toggles; data.result is the new state (1 on, 0 off).
 */
public class AttentCounselorModel extends BaseModel {

    private Data data;

    public Data getData() {
        return data;
    }

    /**
     * The state after the toggle.
     */
    public static class Data {
        /**
         * An absent result leaves 0, the same value as off.
         */
        private int result;

        public int getResult() {
            return result;
        }
    }
}
