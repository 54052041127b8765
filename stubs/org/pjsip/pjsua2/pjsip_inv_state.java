// Stand-in for the pjsua2 SIP stack's pjsip_inv_state (SIP call states, not rebuilt): the states
// SipService and the stand-in use, numbered as in pjsip.
package org.pjsip.pjsua2;

public enum pjsip_inv_state {
    PJSIP_INV_STATE_NULL(0),
    PJSIP_INV_STATE_CALLING(1),
    /**
     * Value 2, pjsip's INCOMING state, has no constant here.
     */
    PJSIP_INV_STATE_EARLY(3),
    PJSIP_INV_STATE_CONNECTING(4),
    PJSIP_INV_STATE_CONFIRMED(5),
    PJSIP_INV_STATE_DISCONNECTED(6);

    private final int value;

    pjsip_inv_state(int value) {
        this.value = value;
    }

    public final int swigValue() {
        return value;
    }
}
