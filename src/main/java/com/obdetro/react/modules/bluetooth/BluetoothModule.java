/*
 * Lets JavaScript switch on Bluetooth and run BLE scans on Lollipop and later. The constructor
 * takes the adapter, makes a main-looper handler and registers a receiver for adapter state
 * changes. checkPermissionAndOpenBluetooth enables the adapter and parks its promise in
 * checkPromiseList until the receiver sees STATE_ON or a six-second timer rejects it. startScan
 * builds scan filters from JavaScript maps and forwards each result as an "onBluetoothScanResult"
 * event, and stopScan ends the scan; the receiver also emits "onBluetoothOn" and "onBluetoothOff".
 * Below Lollipop the fields stay null and each method returns early or rejects.
 */
package com.obdetro.react.modules.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.text.TextUtils;
import android.util.Base64;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.utils.ReactEventSender;
import com.obdetro.react.init.ReactHostManager;
import com.evsafen.sdk.tool.LogDog;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class BluetoothModule extends ReactContextBaseJavaModule {

    private static final String NAME = "BluetoothModule";

    public static final String TAG = "RNXScanner";
    /**
     * Promises waiting for the adapter to report STATE_ON. It is touched from posts to the
     * main-looper handler and from the broadcast receiver, which is registered without a handler
     * and so also runs on the main thread.
     */
    private List<Promise> checkPromiseList = new LinkedList<>();

    private BluetoothAdapter mBluetoothAdapter;
    private Handler mHandler;
    /**
     * Non-null while a scan started here is running; stopScan sets it back to null.
     */
    private BluetoothLeScanner bluetoothLeScanner;
    private ScanCallback scanCallback;

    /**
     * Sent as the reject code string; for example, ERROR_PERMISSION_DENIED becomes "2".
     */
    private static final int ERROR_BLE_FEATURE_NOT_SUPPORT = 1;
    private static final int ERROR_PERMISSION_DENIED = 2;
    private static final int ERROR_USER_DENIED = 3;
    private static final int ERROR_ALREADY_CONNECT_DEVICE = 5;

    public BluetoothModule(ReactApplicationContext reactContext) {
        super(reactContext);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final BluetoothManager bluetoothManager =
                    (BluetoothManager) reactContext.getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothManager.getAdapter();
            // Main-looper handler that keeps changes to checkPromiseList on the same thread as the
            // broadcast receiver.
            mHandler = new Handler(Looper.getMainLooper());
            IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
            // Registered once per module instance and unregistered in onCatalystInstanceDestroy
            // under the same version check.
            getReactApplicationContext().registerReceiver(mBluetoothStateBroadcastReceiver, filter);
        }
    }

    @ReactMethod
    public void checkPermissionAndOpenBluetooth(final Promise promise) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            promise.reject(String.valueOf(ERROR_BLE_FEATURE_NOT_SUPPORT), "该设备不支持BLE连接");
            return;
        }
        LogDog.error(TAG, "invoke checkPermissionAndOpenBluetooth()");
        // The Lollipop check and this hardware feature check both reject with
        // ERROR_BLE_FEATURE_NOT_SUPPORT.
        if (!getReactApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            promise.reject(String.valueOf(ERROR_BLE_FEATURE_NOT_SUPPORT), "该设备不支持BLE连接");
            UELogHelper.getInstanceFor(null).saveKeyValue(NAME, "Error ble feature not support");
            return;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            // If enable() returns false, the promise is rejected at once with
            // ERROR_PERMISSION_DENIED. A true return only means the request has started, so the
            // promise waits for the state broadcast.
            if (!(mBluetoothAdapter.enable())) {
                UELogHelper.getInstanceFor(null).saveKeyValue(NAME, "Error can't enable ble, maybe airplane mode enable?");
                promise.reject(String.valueOf(ERROR_PERMISSION_DENIED), "无法开启，开启了飞行模式？");
                return;
            }

            // The add is posted rather than done inline, so it runs on the main thread alongside
            // the receiver and the timeout.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    checkPromiseList.add(promise);
                }
            });
            // After 6000 ms, a promise still in the list is removed and rejected with
            // ERROR_USER_DENIED. If STATE_ON already resolved it, contains() is false and nothing
            // happens.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (checkPromiseList.contains(promise)) {
                        checkPromiseList.remove(promise);
                        promise.reject(String.valueOf(ERROR_USER_DENIED), "用户拒绝开启蓝牙");
                        UELogHelper.getInstanceFor(null).saveKeyValue(NAME, "Error user denied to open ble");
                    }
                }
            }, 6000);
        } else {
            // The adapter is already on, so the promise resolves with null at once.
            promise.resolve(null);
        }
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getReactApplicationContext().unregisterReceiver(mBluetoothStateBroadcastReceiver);
        }
    }

    @ReactMethod
    public void startScan(ReadableArray filterList) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        // A second start logs and stops the earlier scan; the scanner reference and callback are replaced.
        BluetoothLeScanner scanner = mBluetoothAdapter.getBluetoothLeScanner();
        if (scanner == null) {
            return;
        }
        if (bluetoothLeScanner != null) {
            Logger.warn(TAG, "已经startScan过了");
            stopScan();
        }
        bluetoothLeScanner = scanner;
        List<ScanFilter> scanFilters = new ArrayList<>();
        StringBuilder msg = new StringBuilder("invoke scanDevices() :");
        // A null or empty list leaves scanFilters empty, and the scan then runs without filters.
        if (filterList != null && filterList.size() != 0) {
            int size = filterList.size();
            for (int i = 0; i < size; ++i) {
                ReadableMap filter = filterList.getMap(i);
                if (filter != null) {
                    ScanFilter.Builder builder = new ScanFilter.Builder();
                    // Each key is optional. A map with none of these keys builds a filter with no
                    // criteria, which matches every device.
                    if (filter.hasKey("serviceUuid")) {
                        builder.setServiceUuid(ParcelUuid.fromString(filter.getString("serviceUuid")));
                    }
                    if (filter.hasKey("deviceName")) {
                        builder.setDeviceName(filter.getString("deviceName"));
                    }
                    if (filter.hasKey("deviceAddress")) {
                        builder.setDeviceAddress(filter.getString("deviceAddress"));
                    }
                    ScanFilter mSearchFilter = builder.build();
                    msg.append(String.format("{serviceUUid=%s,deviceName=%s,deviceAddress=%s}", mSearchFilter.getServiceUuid(), mSearchFilter.getDeviceName(), mSearchFilter.getDeviceAddress()));
                    scanFilters.add(mSearchFilter);
                }
            }
        }
        // Low-latency mode scans at the highest duty cycle, giving faster results at a higher
        // battery cost.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();
        LogDog.error(TAG, msg.toString());
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    return;
                }
                WritableMap map = Arguments.createMap();
                // The event map carries only keys that have values: deviceName, serverUuid,
                // deviceAddress and bytes are each left out when empty or absent.
                String deviceName = result.getScanRecord().getDeviceName();
                if (!TextUtils.isEmpty(deviceName)) {
                    map.putString("deviceName", deviceName);
                }
                List<ParcelUuid> serverUuidList = result.getScanRecord().getServiceUuids();
                if (serverUuidList != null && !serverUuidList.isEmpty()) {
                    WritableArray array = Arguments.createArray();
                    for (ParcelUuid uuid : serverUuidList) {
                        array.pushString(uuid.toString());
                    }
                    map.putArray("serverUuid", array);
                }
                String mac = result.getDevice().getAddress();
                if (!TextUtils.isEmpty(mac)) {
                    map.putString("deviceAddress", mac);
                }
                // The raw advertising record is Base64-encoded with NO_WRAP, so JavaScript
                // receives it as one string with no line breaks.
                String bytes = Base64.encodeToString(result.getScanRecord().getBytes(), Base64.NO_WRAP);
                if (!TextUtils.isEmpty(bytes)) {
                    map.putString("bytes", bytes);
                }
                // Scan results are sent through ReactEventSender, addressed with the project id
                // from ReactHostManager.
                ReactEventSender.sendEvent(getReactApplicationContext(), ReactHostManager.getInstance().getProjectId(getReactApplicationContext()), "onBluetoothScanResult", map);
            }
        };
        bluetoothLeScanner.startScan(scanFilters, settings, scanCallback);
    }

    @ReactMethod
    public void stopScan() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (bluetoothLeScanner != null) {
                // Acts only when startScan has set both a scanner and a callback. Only the scanner
                // reference is reset, so a second stopScan without a new start does nothing.
                if (scanCallback != null) {
                    bluetoothLeScanner.stopScan(scanCallback);
                    bluetoothLeScanner = null;
                }
            }
        }
    }

    private BroadcastReceiver mBluetoothStateBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // -1 matches no adapter state constant, so a missing extra falls to the default
            // branch.
            int blueState = intent.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE, -1);
            switch (blueState) {
                // The intermediate TURNING states are ignored; only the final ON and OFF states
                // act.
                case BluetoothAdapter.STATE_TURNING_ON:
                    break;
                case BluetoothAdapter.STATE_ON:
                    LogDog.error(TAG, "蓝牙被开启!!");
                    UELogHelper.getInstanceFor(null).saveKeyValue(NAME, "Bluetooth On");
                    // Iterates over a copy because promises are removed from the list inside the
                    // loop. Each waiting promise resolves with null, so its pending timeout later
                    // finds it gone.
                    for (Promise promise : new ArrayList<Promise>(checkPromiseList)) {
                        promise.resolve(null);
                        checkPromiseList.remove(promise);
                    }
                    ReactEventSender.sendEvent(getReactApplicationContext(),
                            ReactHostManager.getInstance().getProjectId(getReactApplicationContext()), "onBluetoothOn", null);
                    break;
                case BluetoothAdapter.STATE_TURNING_OFF:
                    break;
                // STATE_OFF only logs and emits an event; promises still waiting stay in the list
                // until their timeout rejects them.
                case BluetoothAdapter.STATE_OFF:
                    LogDog.error(TAG, "蓝牙被关闭!!");
                    UELogHelper.getInstanceFor(null).saveKeyValue(NAME, "Bluetooth Off");
                    ReactEventSender.sendEvent(getReactApplicationContext(),
                            ReactHostManager.getInstance().getProjectId(getReactApplicationContext()), "onBluetoothOff", null);
                    break;
                default:
                    break;
            }
        }
    };
}
