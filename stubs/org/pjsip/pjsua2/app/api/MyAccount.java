// Stand-in for the pjsua2 sample app's MyAccount (SIP account wrapper, not rebuilt): passes
// registration results on to MyApp's observer.
package org.pjsip.pjsua2.app.api;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AccountConfig;
import org.pjsip.pjsua2.pjsip_status_code;

public class MyAccount extends Account {
    public AccountConfig cfg;

    public MyAccount(AccountConfig config) {
        cfg = config;
    }

    /**
     * There is no onIncomingCall override, so notifyIncomingCall is never reached.
     */
    @Override
    public void onRegState(pjsip_status_code code, String reason, int expiration) {
        if (MyApp.observer != null) {
            MyApp.observer.notifyRegState(code, reason, expiration);
        }
    }
}
