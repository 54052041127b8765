// Stand-in for the pjsua2 SIP stack's CallInfo (snapshot of a call, not rebuilt): a plain holder
// filled by the stand-in Call.
package org.pjsip.pjsua2;

/**
 * Keeps only six of pjsua2's CallInfo fields and has no getId, getMedia or getConnectDuration.
 */
public class CallInfo {
    private final pjsip_role_e role;
    private final pjsip_inv_state state;
    private final String stateText;
    private final String lastReason;
    private final String remoteUri;
    private final pjsip_status_code lastStatusCode;

    CallInfo(pjsip_role_e role, pjsip_inv_state state, String stateText, String lastReason,
             String remoteUri, pjsip_status_code lastStatusCode) {
        this.role = role;
        this.state = state;
        this.stateText = stateText;
        this.lastReason = lastReason;
        this.remoteUri = remoteUri;
        this.lastStatusCode = lastStatusCode;
    }

    public pjsip_role_e getRole() {
        return role;
    }

    public pjsip_inv_state getState() {
        return state;
    }

    public String getStateText() {
        return stateText;
    }

    public String getLastReason() {
        return lastReason;
    }

    public String getRemoteUri() {
        return remoteUri;
    }

    public pjsip_status_code getLastStatusCode() {
        return lastStatusCode;
    }
}
