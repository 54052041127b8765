/*
 * Holds the outcome of one complaint as strings: its id, the counselor it concerns, a check value,
 * the cause, the text and the reply.
 */
package com.renvovel.knarfytrebil.player.module;

public class ComplaintResultInfo {

    private String complaint_id;
    private String counselor_id;
    private String check;
    private String cause;
    private String content;
    /**
     * reply stays null until set, and every getter here passes its field back unchanged, with no
     * "" default as in BindedAccountInfo, so callers must allow for null.
     */
    private String reply;

    public String getComplaint_id() {
        return complaint_id;
    }

    public void setComplaint_id(String complaint_id) {
        this.complaint_id = complaint_id;
    }

    public String getCause() {
        return cause;
    }

    public void setCause(String cause) {
        this.cause = cause;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getCounselor_id() {
        return counselor_id;
    }

    public void setCounselor_id(String counselor_id) {
        this.counselor_id = counselor_id;
    }

    public String getCheck() {
        return check;
    }

    public void setCheck(String check) {
        this.check = check;
    }

    public String getReply() {
        return reply;
    }

    public void setReply(String reply) {
        this.reply = reply;
    }
}
