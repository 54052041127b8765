// Stand-in for CSipSimple's ISipService (binder interface of the SIP service, not rebuilt): only
// the in-process form, no remote proxy.
package com.csipsimple.api;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface ISipService {
    void makeCallWithOptions(String callee, int accountId, Bundle options) throws RemoteException;

    abstract class Stub extends Binder implements ISipService {
        public static ISipService asInterface(IBinder obj) {
            // A remote binder gives null here; AIDL stubs return a proxy for it.
            return obj instanceof ISipService ? (ISipService) obj : null;
        }
    }
}
