// Stand-in for the pjsua2 SIP stack's AccountNatConfig (NAT/ICE settings, not rebuilt): a plain
// holder.
package org.pjsip.pjsua2;

public class AccountNatConfig {
    private boolean iceEnabled;

    public void setIceEnabled(boolean iceEnabled) {
        this.iceEnabled = iceEnabled;
    }
}
