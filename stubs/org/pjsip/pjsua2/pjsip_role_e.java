// Stand-in for the pjsua2 SIP stack's pjsip_role_e (caller/callee role, not rebuilt): numbered as
// in pjsip.
package org.pjsip.pjsua2;

public enum pjsip_role_e {
    PJSIP_ROLE_UAC(0),
    PJSIP_ROLE_UAS(1);

    private final int value;

    pjsip_role_e(int value) {
        this.value = value;
    }

    public final int swigValue() {
        return value;
    }
}
