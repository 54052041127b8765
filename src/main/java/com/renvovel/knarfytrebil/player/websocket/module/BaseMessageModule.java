/*
 * Shared base of the socket message classes. Each subclass inherits these four fields and declares
 * its own data field with a type of its own. Nothing is validated: success defaults to false and
 * the other fields to null.
 */
package com.renvovel.knarfytrebil.player.websocket.module;

/**
 * Common envelope of every socket message: the event name, the requestId that pairs a reply with
 * its request, the success flag and, on failure, an error with a code and a message. Subclasses
 * add their own data field.
 */
public class BaseMessageModule {
    /**
     * Event name that identifies the message kind, for example "audio/cancel".
     */
    private String event;

    private String requestId;

    private boolean success;

    /**
     * Null when the server sent no error.
     */
    private ErrorBean error;

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getRequestId() {
        return requestId;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public ErrorBean getError() {
        return error;
    }

    public void setError(ErrorBean error) {
        this.error = error;
    }

    /**
     * Error part of a failed reply, e.g. code 997 when the account signed in elsewhere.
     */
    public static class ErrorBean {
        private int code;

        private String message;

        public int getCode() {
            return code;
        }

        public void setCode(int code) {
            this.code = code;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
