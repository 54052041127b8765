/*
 * Helpers for the consultation tests. await and nextStarted pass straight through to AppRun, so
 * they behave exactly as AppRun's own waits. onWifi replaces the shadowed ConnectivityManager's
 * active network with a connected Wi-Fi one. The private constructor keeps the class from being
 * instantiated, and all the state it touches lives in AppRun and in Robolectric's shadows.
 */
package com.renvovel.knarfytrebil.player.consultation;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.renvovel.knarfytrebil.player.AppRun;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.function.BooleanSupplier;

/** AppRun's waits, and the device on Wi-Fi. */
final class Waits {

    private Waits() {
    }

    static boolean await(BooleanSupplier condition) throws InterruptedException {
        return AppRun.await(condition);
    }

    /** The device on Wi-Fi (Robolectric's default network counts as 2G, where calls are refused). */
    static void onWifi() {
        // This needs the Robolectric application to exist already, because the manager is read
        // from RuntimeEnvironment. Only the active network info is replaced; the rest of the
        // shadow's state stays as it was.
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    static Intent nextStarted() throws InterruptedException {
        return AppRun.nextStarted();
    }
}
