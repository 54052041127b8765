// Stand-in for the pjsua2 SIP stack's CallOpParam (call operation options, not rebuilt): carries
// nothing.
package org.pjsip.pjsua2;

public class CallOpParam {
    public CallOpParam(boolean useDefaultCallSetting) {
    }
}
