// Stand-in for the pjsua2 sample app's MyCall (SIP call wrapper, not rebuilt): passes call state
// changes on to MyApp's observer.
package org.pjsip.pjsua2.app.api;

import org.pjsip.pjsua2.Call;

public class MyCall extends Call {
    public MyCall(MyAccount account, int callId) {
        super(account, callId);
    }

    /**
     * notifyCallMediaState is never called by this stub.
     */
    @Override
    public void onCallState() {
        if (MyApp.observer != null) {
            MyApp.observer.notifyCallState(this);
        }
    }
}
