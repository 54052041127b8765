/*
 * Checks that the login screens take a one-off location fix only while the location permission is
 * held. A prepared BDLocation is set on LocationClient, which then delivers it. A first startGPS
 * call without the permission leaves the location empty. A second call after granting it stores
 * that exact object.
 */
package com.renvovel.knarfytrebil.player.my;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.baidu.location.BDLocation;
import com.baidu.location.LocationClient;
import com.renvovel.knarfytrebil.player.AppRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The login screens' one-off location (the Baidu location SDK stood in for). */
@RunWith(RobolectricTestRunner.class)
public class BDLocationActivityTest {

    @After
    public void tearDown() {
        // Removes the prepared fix so it cannot reach later tests.
        LocationClient.setFix(null);
    }

    @Test
    public void positionIsTakenOnlyWithLocationPermission() throws Exception {
        BDLocation fix = new BDLocation();
        // Loc type 61 with a city is the fix LocationClient will deliver.
        fix.setLocType(61);
        fix.setCity("南京市");
        LocationClient.setFix(fix);

        BDLocationActivity screen = Robolectric.buildActivity(BDLocationActivity.class).setup().get();
        screen.startGPS("token");
        // Runs any main-thread work, so a fix that was wrongly delivered would already be visible
        // here.
        ShadowLooper.idleMainLooper();
        // Without the permission the screen neither asks for it nor stores a location.
        assertNull("never asks for the permission itself", screen.location);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        screen.startGPS("token");
        assertTrue(AppRun.await(() -> screen.location != null));
        // The stored location is the same object that was handed to LocationClient, not a copy.
        assertSame(fix, screen.location);
    }
}
