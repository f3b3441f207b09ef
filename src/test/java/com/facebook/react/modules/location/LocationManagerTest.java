/*
 * Checks that the React location module reads provider state from the shadowed system
 * LocationManager. It also checks that the jump to the settings page fails when no activity is
 * attached.
 */
package com.facebook.react.modules.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.react.modules.Answer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {

    @Test
    public void providerStateFollowsTheSystemSettings() {
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        android.location.LocationManager system = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(system).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, false);
        shadowOf(system).setProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER, true);
        LocationManager module = new LocationManager(context);
        Answer state = new Answer();
        module.getLocationProviderState(state);
        assertEquals(false, state.map().getBoolean("gps"));
        assertEquals(true, state.map().getBoolean("network"));
        // With GPS off and only the network provider on, location still reads true.
        assertEquals(true, state.map().getBoolean("location"));

        Answer settings = new Answer();
        module.gotoLocationInfoPage(settings);
        // The context has no current activity, so the page cannot open and the answer carries
        // ERROR_NO_ACTIVITY.
        assertEquals("ERROR_NO_ACTIVITY", settings.code);
    }
}
