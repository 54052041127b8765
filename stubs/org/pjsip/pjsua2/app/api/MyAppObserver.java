// Stand-in for the pjsua2 sample app's MyAppObserver (SIP stack callbacks, not rebuilt): the
// interface SipService implements.
package org.pjsip.pjsua2.app.api;

import org.pjsip.pjsua2.pjsip_status_code;

public interface MyAppObserver {
    void notifyRegState(pjsip_status_code code, String reason, int expiration);

    void notifyIncomingCall(MyCall call);

    void notifyCallState(MyCall call);

    void notifyCallMediaState(MyCall call);

    void notifyBuddyState(MyBuddy buddy);

    void notifyChangeNetwork();
}
