/*
 * Lets JavaScript, under the name "RNXBeaconManager", control beacon scanning and query or switch
 * Bluetooth. initialize builds a BeaconManager only on API 18 and above and registers a
 * BluetoothStateReceiver; onCatalystInstanceDestroy tears both down. The scan methods forward to
 * the BeaconManager and do nothing when it is absent, with two exceptions: start reports the
 * problem through a "beaconScanFail" event, and isScanning rejects. getBluetoothState and
 * toggleBluetooth work directly on the default BluetoothAdapter.
 */
package com.obdetro.react.modules.roughlocation;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.modules.roughlocation.bean.BeaconError;
import com.obdetro.react.utils.ReactEventSender;
import com.obdetro.react.init.ReactHostManager;
import com.evsafen.sdk.utils.ApplicationUtil;

public class BeaconModule extends ReactContextBaseJavaModule {
    public String TAG = "RNXBeaconManager";

    /**
     * Stays null below API 18, which is why each scan method checks it first.
     */
    private BeaconManager mBeaconManager = null;

    /**
     * Kept so the receiver registered in initialize can be unregistered on destroy.
     */
    private BluetoothStateReceiver mBluetoothStateReceiver = null;

    public BeaconModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXBeaconManager";
    }

    @Override
    public void onCatalystInstanceDestroy() {
        super.onCatalystInstanceDestroy();
        if (mBeaconManager != null) {
            mBeaconManager.destroy();
        }
        if (mBluetoothStateReceiver != null) {
            // Pairs with the registerReceiver call in initialize.
            getReactApplicationContext().unregisterReceiver(mBluetoothStateReceiver);
        }
    }

    @Override
    public void initialize() {
        // JELLY_BEAN_MR2 is API 18, the first Android level with Bluetooth LE support.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mBeaconManager = new BeaconManager(getReactApplicationContext());
        }
        // Bluetooth switched on or off reaches this project's JS as "bluetoothStateUpdate".
        mBluetoothStateReceiver = new BluetoothStateReceiver(getReactApplicationContext());
        getReactApplicationContext().registerReceiver(mBluetoothStateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * 开始扫描
     */
    @ReactMethod
    public void start() {
        RoughLocationStarter.logAction("startBle");
        Log.e(TAG, "start: ");
        if (mBeaconManager != null) {
            mBeaconManager.start();
        } else {
            WritableMap params = Arguments.createMap();
            // The error type is sent as the enum's ordinal, so reordering BeaconError changes the
            // numbers JS receives.
            params.putInt("type", BeaconError.RNXBeaconErrorTypeUnknown.ordinal());
            params.putString("description", "用户手机版本过低");
            // The event goes to the project that owns this module's context; its description says
            // the phone's OS version is too old.
            ReactEventSender.sendEvent(getReactApplicationContext(), ReactHostManager.getInstance().getProjectId(getReactApplicationContext()), "beaconScanFail", params);
            Log.e(TAG, "用户手机版本过低");
        }
    }

    /**
     * 暂停扫描
     */
    @ReactMethod
    public void stop() {
        RoughLocationStarter.logAction("stopBle");
        Log.e(TAG, "stop: ");
        if (mBeaconManager != null) {
            mBeaconManager.stop();
        }
    }


    /**
     * 添加 uuid raws
     *
     * @param configRaws 配置信息
     */
    @ReactMethod
    public void addUUIDS(ReadableArray configRaws) {
        Log.e(TAG, "addUUIDS: size" + configRaws.size());
        if (mBeaconManager != null) {
            mBeaconManager.addUUIDs(configRaws);
        }
    }


    @ReactMethod
    public void resetUUIDs(ReadableArray configRaws) {
        Log.e(TAG, "addUUIDS: size" + configRaws.size());
        if (mBeaconManager != null) {
            mBeaconManager.resetUUIDs(configRaws);
        }
    }


    /**
     * 更新上报频率
     *
     * @param updateTimeInterval 时间间隔
     */
    @ReactMethod
    public void updateReportTimeInterval(int updateTimeInterval) {
        Log.e(TAG, "updateReportTimeInterval: " + updateTimeInterval);
        if (mBeaconManager != null) {
            mBeaconManager.updateReportTimeInterval(updateTimeInterval);
        }
    }

    @ReactMethod
    public void isScanning(Promise callback) {
        if (mBeaconManager != null) {
            // Resolves with the scanner's current state; without a scanner the promise rejects
            // with code "9".
            callback.resolve(mBeaconManager.isScanning());
            Log.e(TAG, "isScanning: " + mBeaconManager.isScanning());
        } else {
            callback.reject("9", "not support");
        }
    }

    @ReactMethod
    public void getBluetoothState(Promise callback) {
        Context context = ApplicationUtil.getContext();
        WritableMap params = Arguments.createMap();

        // Hardware support is reported separately from whether the radio is on: FEATURE_BLUETOOTH
        // covers classic Bluetooth, and FEATURE_BLUETOOTH_LE is only queried on API 18 and above
        // and is false below.
        boolean feature1 = context.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_BLUETOOTH);
        boolean feature2 = Build.VERSION.SDK_INT < 18 ? false : context
                .getPackageManager().hasSystemFeature(
                        PackageManager.FEATURE_BLUETOOTH_LE);

        params.putBoolean("supportBluetooth", feature1);
        params.putBoolean("supportBluetoothLe", feature2);
        // Without a default adapter the promise rejects, and the feature flags gathered above are
        // not sent.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            boolean mBluetoothState = bluetoothAdapter.isEnabled();
            String address = bluetoothAdapter.getAddress();
            params.putBoolean("enable", mBluetoothState);
            // The resolved map holds supportBluetooth, supportBluetoothLe, enable and address;
            // BluetoothStateReceiver sends the same shape as an event.
            params.putString("address", address);
        } else {
            callback.reject("cant get BluetoothAdapter");
            return;
        }

        callback.resolve(params);
    }

    @ReactMethod
    public void toggleBluetooth(boolean enabled, final Promise promise) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The checks run in order. With no adapter the promise resolves true. If the state already
        // matches the request, for example the adapter is on and enabled is true (true ^ true is
        // false), it also resolves true at once. Only a real change starts the thread.
        if (adapter == null) {
            promise.resolve(true);
        } else if (adapter.isEnabled() ^ enabled) {
            // Enabling or disabling runs on a new thread and the promise resolves with the result
            // of the call. Both calls are wrapped in a catch, which turns an exception into false.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (enabled) {
                        boolean success = false;
                        try {
                            success = adapter.enable();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        promise.resolve(success);
                    } else {
                        boolean success = false;
                        try {
                            success = adapter.disable();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        promise.resolve(success);
                    }
                }
            }).start();
        } else {
            promise.resolve(true);
        }
    }


}
