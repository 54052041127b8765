// Stand-in for the pjsua2 SIP stack's Account (a SIP account, not rebuilt): no registrar is
// reached. An account with a registrar URI counts as registered at once; registering and
// unregistering are each reported as 200 OK through onRegState (expiration 0 = unregistered).
package org.pjsip.pjsua2;

public class Account {
    private String registrarUri = "";
    private int timeoutSec;
    private boolean registered;

    public void modify(AccountConfig cfg) {
        registrarUri = cfg.getRegConfig().getRegistrarUri();
        timeoutSec = cfg.getRegConfig().getTimeoutSec();
        if (registrarUri != null && !registrarUri.isEmpty()) {
            report(true);
        }
    }

    public void setRegistration(boolean renew) throws Exception {
        if (renew && (registrarUri == null || registrarUri.isEmpty())) {
            throw new Exception("Invalid operation: no registrar");
        }
        if (!renew && !registered) {
            throw new Exception("Invalid operation: currently not registered");
        }
        report(renew);
    }

    /**
     * Called on the main thread with the registration result.
     */
    public void onRegState(pjsip_status_code code, String reason, int expiration) {
    }

    /**
     * pjsua2 hands onRegState one OnRegStateParam, while this stub passes the code, reason and
     * expiration separately.
     */
    private void report(boolean register) {
        registered = register;
        final int expiration = register ? timeoutSec : 0;
        Endpoint.post(() -> onRegState(pjsip_status_code.PJSIP_SC_OK, "OK", expiration));
    }
}
