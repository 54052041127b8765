/*
 * Request envelope: the inherited fields plus a DataBean that holds a single counselor id.
 */
package com.renvovel.knarfytrebil.player.websocket.module;

/**
 * "audio/cancel" message whose data names the counselor whose call is cancelled (0 for a random
 * match).
 */
public class CancelCallModule extends BaseMessageModule {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    /**
     * Non-static inner class: callers create it with cancelCallModule.new DataBean().
     */
    public class DataBean {
        /**
         * Left unset, it stays 0, the random-match value.
         */
        private int counselorId;

        public int getCounselorId() {
            return counselorId;
        }

        public void setCounselorId(int counselorId) {
            this.counselorId = counselorId;
        }
    }
}
