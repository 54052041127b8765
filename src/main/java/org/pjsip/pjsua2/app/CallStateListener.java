/*
 * Callbacks through which SipService reports call state changes, each with the latest SIP status
 * code.
 */
package org.pjsip.pjsua2.app;

public interface CallStateListener {
    //正在连接
    void connecting(int statusCode);
    //呼叫中
    void calling(int statusCode);
    //确认呼叫
    void confirmed(int statusCode);
    //挂断
    void disconnecting(int statusCode);
    void abnormalStateCode(int reaState,int regCode);
}
