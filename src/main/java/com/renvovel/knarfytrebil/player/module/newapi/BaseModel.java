/*
 * Base of the misc-API replies such as AssistantModule and AttentCounselorModel; read getError
 * only when isSuccess is false, and allow for both error and its message being null.
 */
package com.renvovel.knarfytrebil.player.module.newapi;

/**
 * Common reply of the misc API: success tells whether the call worked, otherwise error holds the
 * message to show (it may be null). Subclasses add their own typed data field.
 */
public class BaseModel {

    /**
     * false unless the reply sets it, so a reply lacking success reads as a failure.
     */
    private boolean success;
    private ErrorInfo error;

    public boolean isSuccess() {
        return success;
    }

    public ErrorInfo getError() {
        return error;
    }

    /**
     * Error detail of a failed call.
     */
    public static class ErrorInfo {
        private String message;

        public String getMessage() {
            return message;
        }
    }
}
