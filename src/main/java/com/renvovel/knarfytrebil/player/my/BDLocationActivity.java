/*
 * Location state sits in two fields: locationClient is non-null exactly while a request runs, and
 * location keeps the last fix. startGPS creates and starts a client, the listener stores the first
 * non-null fix and tears the client down through stopGPS, and onDestroy also calls stopGPS, so a
 * request still pending when the screen closes is stopped.
 */
package com.renvovel.knarfytrebil.player.my;

import android.Manifest;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.renvovel.knarfytrebil.player.base.BaseActivity;

/**
 * Base of the splash, guide and login screens. When the server answers a login or token check
 * with needGPS = 1, the screen calls startGPS, which asks the Baidu location client for one
 * position (only if coarse location is already granted; it never asks for the permission) and
 * keeps it in {@link #location}.
 */
public class BDLocationActivity extends BaseActivity {

    /**
     * The last position received, or null until one arrives.
     */
    protected BDLocation location;

    private LocationClient locationClient;

    /**
     * One final listener object, so the instance registered in startGPS is the same one
     * unregistered in stopGPS.
     */
    private final BDAbstractLocationListener locationListener = new BDAbstractLocationListener() {
        @Override
        public void onReceiveLocation(BDLocation bdLocation) {
            // A null callback is ignored and the client keeps running.
            if (bdLocation != null) {
                location = bdLocation;
                // One position is enough.
                stopGPS();
            }
        }
    };

    /**
     * Starts one location request for the signed-in user; token is the session it was asked for.
     * A request already running is left as it is.
     */
    protected void startGPS(String token) {
        // A non-null client means a request is in flight; returning here avoids a second client
        // and a second registration.
        if (locationClient != null) {
            return;
        }
        // Without the permission no client is made, so location keeps its old value, null on first
        // use.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        locationClient = new LocationClient(getApplicationContext());
        locationClient.registerLocationListener(locationListener);
        locationClient.start();
    }

    @Override
    protected void onDestroy() {
        stopGPS();
        super.onDestroy();
    }

    private void stopGPS() {
        if (locationClient != null) {
            locationClient.unRegisterLocationListener(locationListener);
            locationClient.stop();
            // Clearing the field lets a later startGPS begin a new request.
            locationClient = null;
        }
    }
}
