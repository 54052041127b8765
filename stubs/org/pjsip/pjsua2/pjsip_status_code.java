// Stand-in for the pjsua2 SIP stack's pjsip_status_code (SIP response codes, not rebuilt): only
// the codes the stand-in reports.
package org.pjsip.pjsua2;

public enum pjsip_status_code {
    // No response received yet.
    PJSIP_SC_NULL(0),
    PJSIP_SC_OK(200),
    PJSIP_SC_REQUEST_TERMINATED(487);

    private final int value;

    pjsip_status_code(int value) {
        this.value = value;
    }

    public final int swigValue() {
        return value;
    }
}
