// Stand-in for the pjsua2 SIP stack's Endpoint (the SIP library instance, not rebuilt): no network.
// It keeps the calls in progress and delivers the stack's callbacks later on the main thread, as the
// real stack delivers them after the call that caused them returns.
package org.pjsip.pjsua2;

import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Endpoint {
    static final List<Call> calls = new CopyOnWriteArrayList<>();

    public void hangupAllCalls() {
        for (Call call : calls) {
            call.end();
        }
    }

    static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }
}
