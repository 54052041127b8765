/*
 * Adds a nested answer to BaseModel's common reply fields; data and feedback both have no default,
 * so check each one for null.
 */
package com.renvovel.knarfytrebil.player.module.my;

import com.renvovel.knarfytrebil.player.module.newapi.BaseModel;

/**
 * Reply to a message sent to the assistant; data.feedback is the answer text, if any.
 */
public class AssistantFeedBack extends BaseModel {

    private Data data;

    public Data getData() {
        return data;
    }

    /**
     * The answer.
     */
    public static class Data {
        private String feedback;

        public String getFeedback() {
            return feedback;
        }
    }
}
