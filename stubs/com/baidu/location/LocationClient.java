// Stand-in for the Baidu location SDK's LocationClient (device location, not rebuilt): no location
// source is used. No fix is delivered unless the host hands one in (setFix, as the device's
// location would); start() then hands it to the registered listeners on the main thread.
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private static BDLocation fix;
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private boolean started;

    public LocationClient(Context context) {
    }

    /** The position the device reports from now on; null for none (the default). */
    public static synchronized void setFix(BDLocation location) {
        fix = location;
    }

    private static synchronized BDLocation fix() {
        return fix;
    }

    public synchronized void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public synchronized void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public void setLocOption(LocationClientOption option) {
    }

    public synchronized void start() {
        started = true;
        final BDLocation location = fix();
        if (location == null) {
            return;
        }
        // Posts the fix once per start call, and a scan span set in the option never repeats it,
        // unlike the SDK, which locates again at that interval.
        new Handler(Looper.getMainLooper()).post(() -> {
            List<BDAbstractLocationListener> now;
            synchronized (LocationClient.this) {
                if (!started) {
                    return;
                }
                now = new ArrayList<>(listeners);
            }
            for (BDAbstractLocationListener l : now) {
                l.onReceiveLocation(location);
            }
        });
    }

    public synchronized void stop() {
        started = false;
    }
}
