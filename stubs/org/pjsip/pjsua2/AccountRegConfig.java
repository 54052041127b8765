// Stand-in for the pjsua2 SIP stack's AccountRegConfig (registration settings, not rebuilt): a
// plain holder.
package org.pjsip.pjsua2;

public class AccountRegConfig {
    private String registrarUri = "";
    private int timeoutSec;
    private int retryIntervalSec;

    public String getRegistrarUri() {
        return registrarUri;
    }

    public void setRegistrarUri(String registrarUri) {
        this.registrarUri = registrarUri;
    }

    public int getTimeoutSec() {
        return timeoutSec;
    }

    public void setTimeoutSec(int timeoutSec) {
        this.timeoutSec = timeoutSec;
    }

    public void setRetryIntervalSec(int retryIntervalSec) {
        this.retryIntervalSec = retryIntervalSec;
    }
}
