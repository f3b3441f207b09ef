/*
 * Turns the system's Bluetooth on/off broadcast into a "bluetoothStateUpdate" event for the
 * JavaScript of the project that owns the given React context. BeaconModule registers it in
 * initialize and unregisters it on destroy. The payload has the same shape as the result of
 * BeaconModule.getBluetoothState.
 */
package com.obdetro.react.modules.roughlocation;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.utils.ReactEventSender;
import com.obdetro.react.init.ReactHostManager;

public class BluetoothStateReceiver extends BroadcastReceiver {

    private final static String TAG = BluetoothStateReceiver.class.getName();

    /**
     * Used only to look up the project id; the event itself is sent through the Context passed to
     * onReceive.
     */
    private ReactContext reactContext;

    public BluetoothStateReceiver(ReactContext reactContext) {
        this.reactContext = reactContext;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other action is ignored; BeaconModule's filter only lets ACTION_STATE_CHANGED
        // through.
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            WritableMap params = Arguments.createMap();

            boolean feature1 = context.getPackageManager().hasSystemFeature(
                    PackageManager.FEATURE_BLUETOOTH);
            // LE support is reported as false below API 18 without asking the package manager.
            boolean feature2 = Build.VERSION.SDK_INT < 18 ? false : context
                    .getPackageManager().hasSystemFeature(
                            PackageManager.FEATURE_BLUETOOTH_LE);

            params.putBoolean("supportBluetooth", feature1);
            params.putBoolean("supportBluetoothLe", feature2);

            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // With no default adapter, no event is sent at all.
            if (bluetoothAdapter != null) {
                // isEnabled is read when the broadcast arrives, so the intermediate turning-on and
                // turning-off states report false.
                boolean mBluetoothState = bluetoothAdapter.isEnabled();
                String address = bluetoothAdapter.getAddress();
                params.putBoolean("enable", mBluetoothState);
                params.putString("address", address);

                ReactEventSender.sendEvent(context, ReactHostManager.getInstance().getProjectId(reactContext), "bluetoothStateUpdate", params);
            }
        }
    }
}
