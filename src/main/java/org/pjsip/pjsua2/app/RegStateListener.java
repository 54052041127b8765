/*
 * Receives registration and unregistration results, with status code and message.
 */
package org.pjsip.pjsua2.app;

public interface RegStateListener {

    void regState(boolean isRegistration,int regState,boolean isSuccess,String msg);
}
