/*
 * Checks BluetoothModule's answers to JS, using Robolectric's shadow package manager and adapter.
 * Without the BLE feature, checkPermissionAndOpenBluetooth rejects with code 1. With BLE present
 * and the adapter off, the promise resolves only once a STATE_ON broadcast has been delivered on
 * the main looper. A scan asked for while the adapter is off and BLE scanning is unavailable must
 * return without throwing.
 */
package com.obdetro.react.modules.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.react.modules.Answer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BluetoothModuleTest {

    @Test
    public void bluetoothIsTurnedOnWhenTheAdapterSaysSoButNotWithoutBle() {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        BluetoothModule module = new BluetoothModule(new ReactApplicationContext(app));
        Answer noBle = new Answer();
        module.checkPermissionAndOpenBluetooth(noBle);
        // Code 1 is the rejection given when the device lacks BLE.
        assertEquals("1", noBle.code);

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        adapter.disable();
        Answer open = new Answer();
        module.checkPermissionAndOpenBluetooth(open);
        // This idle runs whatever the module posted before the state change is sent; the idle
        // after the broadcast delivers it.
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(open.resolved);
    }

    @Test
    public void aScanAskedForWithTheAdapterOffReturnsQuietly() {
        Context app = RuntimeEnvironment.getApplication();
        BluetoothModule module = new BluetoothModule(new ReactApplicationContext(app));
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // off, and no BLE scanning while off: the adapter has no LE scanner to give
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        adapter.disable();
        // The promise is null: the test passes only if startScan neither throws nor touches the
        // promise on this path.
        module.startScan(null);
    }
}
