/*
 * Inherited envelope plus a data object. counselorId is a String here, unlike the int in
 * CancelCallModule, so numeric use needs a conversion; it is null when absent.
 */
package com.renvovel.knarfytrebil.player.websocket.module;

/**
 * Reply of the conversation counselor-id request: success, error and a data field with the
 * counselor id of the conversation.
 */
public class GetCounselorId extends BaseMessageModule {
    private DataBean data;

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public static class DataBean {
        private String counselorId;

        public String getCounselorId() {
            return counselorId;
        }

        public void setCounselorId(String counselorId) {
            this.counselorId = counselorId;
        }
    }
}
