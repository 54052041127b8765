// Stand-in for the pjsua2 SIP stack's Call (one SIP call, not rebuilt): no network, so nobody ever
// answers. An outgoing call goes to CALLING and stays there until it is hung up, which ends it as
// DISCONNECTED with 487 Request Terminated. Each change is reported through onCallState.
package org.pjsip.pjsua2;

public class Call {
    private pjsip_inv_state state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    private pjsip_status_code lastStatusCode = pjsip_status_code.PJSIP_SC_NULL;
    private String lastReason = "";
    private String remoteUri = "";

    public Call(Account account, int callId) {
    }

    public void makeCall(String dstUri, CallOpParam prm) throws Exception {
        if (state != pjsip_inv_state.PJSIP_INV_STATE_NULL) {
            throw new Exception("Invalid operation: call already made");
        }
        remoteUri = dstUri;
        Endpoint.calls.add(this);
        change(pjsip_inv_state.PJSIP_INV_STATE_CALLING, pjsip_status_code.PJSIP_SC_NULL, "");
    }

    public CallInfo getInfo() throws Exception {
        // The role is always caller (UAC), because this stub never receives an incoming call.
        return new CallInfo(pjsip_role_e.PJSIP_ROLE_UAC, state, stateText(state), lastReason,
                remoteUri, lastStatusCode);
    }

    public void delete() {
        Endpoint.calls.remove(this);
    }

    /**
     * Called on the main thread after each state change.
     */
    public void onCallState() {
    }

    /**
     * Hang-up from the endpoint: an unanswered call is cancelled.
     */
    void end() {
        if (state == pjsip_inv_state.PJSIP_INV_STATE_NULL
                || state == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED) {
            return;
        }
        Endpoint.calls.remove(this);
        change(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED,
                pjsip_status_code.PJSIP_SC_REQUEST_TERMINATED, "Request Terminated");
    }

    private void change(pjsip_inv_state newState, pjsip_status_code code, String reason) {
        state = newState;
        lastStatusCode = code;
        lastReason = reason;
        // pjsua2 passes onCallState an OnCallStateParam, but here the callback takes no argument,
        // so the new state must be read through getInfo.
        Endpoint.post(this::onCallState);
    }

    // pjsip's names for the states.
    private static String stateText(pjsip_inv_state state) {
        switch (state) {
            case PJSIP_INV_STATE_CALLING:
                return "CALLING";
            case PJSIP_INV_STATE_EARLY:
                return "EARLY";
            case PJSIP_INV_STATE_CONNECTING:
                return "CONNECTING";
            case PJSIP_INV_STATE_CONFIRMED:
                return "CONFIRMED";
            case PJSIP_INV_STATE_DISCONNECTED:
                return "DISCONNCTD";
            default:
                return "NULL";
        }
    }
}
