/*
 * Exercises the location and network modules against Robolectric shadows. These cover a GPS
 * last-known fix per provider, the cell, Wi-Fi and telephony info maps, and Bluetooth state events
 * from BeaconModule. Each test builds its module from the shared context or a JsHost, calls
 * initialize() before using it and reads the answer synchronously. The Bluetooth test also shows
 * that destroying the module stops further events.
 */
package com.obdetro.react.modules.roughlocation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.obdetro.react.modules.Answer;
import com.obdetro.react.monitor.JsHost;

import com.evsafen.sdk.utils.ApplicationUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class RoughLocationModulesTest {
    /**
     * One application-backed React context per test instance; JUnit creates a fresh instance for
     * each test method.
     */
    private final ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());

    @Before
    public void appStarted() {
        // ApplicationUtil must know the application before any module under test is built, so this
        // runs before every test.
        ApplicationUtil.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void gpsGivesTheLastFixOfTheAskedProvider() {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        // Only the GPS provider gets a fix, so asking for any other provider finds no last-known
        // location.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        GPSInfoLocationModule module = new GPSInfoLocationModule(context);
        module.initialize();
        Answer gps = new Answer();
        // Provider 0 reads the GPS fix registered above, and the answer's map carries its latitude
        // and longitude.
        module.getGPSLocationInfo(0, gps);
        assertEquals(39.9, gps.map().getDouble("latitude"), 1e-9);
        assertEquals(116.4, gps.map().getDouble("longitude"), 1e-9);

        Answer network = new Answer();
        // Provider 1 has no fix in the shadow manager, so the call is rejected with code "1".
        module.getGPSLocationInfo(1, network);
        assertEquals("1", network.code);
        Answer baidu = new Answer();
        // The coordinate type "bd09ll" is refused with code "2" even though a GPS fix exists.
        module.getGPSLocationInfoByCoortype(0, "bd09ll", baidu);
        assertEquals("2", baidu.code);
    }

    @Test
    public void cellWifiAndTelephonyDescribeTheNetworks() {
        // Without the coarse location permission the cell query would not resolve with a map
        // holding "cid".
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BTSLocationModule bts = new BTSLocationModule(context);
        bts.initialize();
        Answer cell = new Answer();
        bts.getBTSLocationInfo(cell);
        assertTrue(cell.resolved);
        assertTrue(cell.map().hasKey("cid"));

        Answer wifi = new Answer();
        new WiFiModule(context).getWiFiInfo(wifi);
        assertTrue(wifi.map().hasKey("bssid"));

        Answer telephony = new Answer();
        new TelephonyModule(context).getTelephonyInfo(telephony);
        assertTrue(telephony.map().hasKey("networkOperator"));
    }

    @Test
    public void bluetoothSwitchedOnIsToldToTheProjectUntilTheHostEnds() throws Exception {
        JsHost host = new JsHost().asProject("beacondemo");
        // the hosts the app started hold beacon modules too, and their engines can't take a map here
        for (ShadowApplication.Wrapper registered : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
            if (registered.getBroadcastReceiver() instanceof BluetoothStateReceiver) {
                RuntimeEnvironment.getApplication().unregisterReceiver(registered.getBroadcastReceiver());
            }
        }
        BeaconModule module = new BeaconModule(host.context);
        module.initialize();
        // The shadow adapter is switched on first, so the broadcast below finds Bluetooth enabled
        // and the emitted map has "enable" true.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        switched();
        assertEquals(1, host.emitted.size());
        assertEquals("bluetoothStateUpdate", host.emitted.get(0)[0]);
        assertTrue(((ReadableMap) host.emitted.get(0)[1]).getBoolean("enable"));

        // Destroying the module has to unregister its receiver: the next broadcast must leave the
        // single recorded event unchanged.
        module.onCatalystInstanceDestroy();
        switched();
        assertEquals(1, host.emitted.size());
    }

    /**
     * Sends the state-change intent with no extras, then idles the main looper so the registered
     * receivers actually run before the assertions.
     */
    private static void switched() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void beaconScanNeedsBluetoothOn() {
        BeaconModule module = new BeaconModule(context);
        module.initialize();
        // The default shadow adapter is off, so start() does not begin a scan and isScanning
        // answers false.
        module.start();
        Answer scanning = new Answer();
        module.isScanning(scanning);
        assertEquals(false, scanning.value());
        Answer state = new Answer();
        module.getBluetoothState(state);
        assertFalse(state.map().getBoolean("enable"));
    }
}
