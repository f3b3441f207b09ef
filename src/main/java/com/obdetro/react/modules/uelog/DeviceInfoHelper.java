/*
 * Reports device and build properties to a stats endpoint and stores the device id it returns.
 * requestIfNeed starts a background thread that builds a GidParam every 30 seconds. The thread
 * posts the GidParam unless a request is already in flight, and it stops once GidHelper holds an
 * id. The reply's id is persisted through GidHelper, and its server time, paired with the local
 * round-trip midpoint, seeds ServerTimeHolder. mIsOnRequest gates requests across the polling
 * thread and OkHttp's callback thread.
 */
package com.obdetro.react.modules.uelog;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.network.OkHttpClientProvider;
import com.facebook.react.modules.storage.EncryptionHelper;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obdetro.react.GlobalEnv;
import com.obdetro.react.bean.request.GidParam;
import com.obdetro.react.bean.response.GidResult;
import com.obdetro.react.devsupport.log.Lg;
import com.obdetro.react.utils.DeviceInfoUtils;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class DeviceInfoHelper {

    private static final String TAG = "DeviceInfoHelper";

    /**
     * Endpoint fixed at class load from the environment flag, one for production builds and one
     * otherwise.
     */
    private static final String URL = GlobalEnv.isProduct() ?
            "https://stats.example/app/gid" :
            "http://10.0.64.14:8000/app/gid";

    private static final MediaType JSON
            = MediaType.parse("application/json; charset=utf-8");

    /**
     * Preference keys handed to compareAndUpdate, one per reported property.
     */
    private static final String KEY_DEVICE_MODEL = "device_model";
    private static final String KEY_DEVICE_VERSION = "device_version";
    private static final String KEY_WIFI_MAC = "wifi_mac";
    private static final String KEY_BLUETOOTH_MAC = "bluetooth_mac";
    private static final String KEY_ANDROID_ID = "android_id";
    private static final String KEY_IMEI = "imei";
    private static final String KEY_SERIAL_NUMBER = "serial_number";
    private static final String KEY_CORE_NUMBER = "core_number";
    private static final String KEY_DISPLAY_WIDTH = "display_width";
    private static final String KEY_DISPLAY_HEIGHT = "display_height";
    private static final String KEY_KERNEL_VERSION = "kernel_version";
    private static final String KEY_SENSORS = "sensors";
    private static final String KEY_BUILD_ID = "build_id";
    private static final String KEY_DISPLAY = "display";
    private static final String KEY_PRODUCT = "product";
    private static final String KEY_DEVICE = "device";
    private static final String KEY_BOARD = "board";
    private static final String KEY_MANUFACTURER = "manufacturer";
    private static final String KEY_BRAND = "brand";
    private static final String KEY_BOOTLOADER = "bootloader";
    private static final String KEY_HARDWARE = "hardware";
    private static final String KEY_SERIAL = "serial";
    private static final String KEY_ABI = "abi";
    private static final String KEY_INCREMENTAL = "incremental";
    private static final String KEY_BASE_OS = "base_os";
    private static final String KEY_SDK_VERSION = "sdk_version";
    private static final String KEY_FINGERPRINT = "fingerprint";

    private static DeviceInfoHelper sInstance;

    private final OkHttpClient mOkHttpClient;
    private Context mContext;
    /**
     * True while a request is in flight. It is set by compareAndSet in the polling loop and
     * cleared on every way request ends: empty JSON, serialization error, network failure or any
     * response.
     */
    private AtomicBoolean mIsOnRequest;
    private GidHelper mGidHelper;
    private EncryptionHelper mEncryptionHelper;
    private SharedPreferences mSharePreferences;

    private DeviceInfoHelper(Context context) {
        this.mContext = context;
        this.mGidHelper = GidHelper.getInstance(context);
        this.mEncryptionHelper = EncryptionHelper.getInstance(mContext);
        // The editor of this preferences file is passed to compareAndUpdate and applied after each
        // assembly.
        this.mSharePreferences = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        // Shares React Native's OkHttp client instead of building a new one.
        this.mOkHttpClient = OkHttpClientProvider.getOkHttpClient();
        this.mIsOnRequest = new AtomicBoolean();
    }

    /**
     * Lazy singleton with double-checked locking. Only the first caller's Context is kept, stored
     * as given, and display size is reported only if that Context is a ReactApplicationContext.
     */
    public static DeviceInfoHelper getInstance(Context context) {
        if (sInstance == null) {
            synchronized (DeviceInfoHelper.class) {
                if (sInstance == null) {
                    sInstance = new DeviceInfoHelper(context);
                }
            }
        }

        return sInstance;
    }

    /**
     * Each call starts its own thread, so two calls run two loops; the atomic flag still keeps at
     * most one request in flight between them.
     */
    public void requestIfNeed() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        GidParam gidParam = assembleDeviceIdParam();
                        // assembleDeviceIdParam never returns null, so compareAndSet alone
                        // decides; while a request is pending, this round is skipped.
                        if (gidParam != null && mIsOnRequest.compareAndSet(false, true)) {
                            request(gidParam);
                        }
                        // The id check follows the sleep, so a run posts once even when an id is
                        // already stored (flag permitting), then repeats every 30 seconds until an
                        // id is saved.
                        Thread.sleep(30000);
                        if (!TextUtils.isEmpty(mGidHelper.getGid())) {
                            break;
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt during the sleep ends polling for good; it is only logged.
                    Lg.e(TAG, e.getMessage(), e);
                }
            }
        }).start();
    }

    /**
     * Builds the request body from the stored id, if any, plus each device and build property.
     * isFirstRun means no id is stored yet, which forces every property into the body.
     */
    private GidParam assembleDeviceIdParam() {
        GidParam gidParam = new GidParam();
        String gid = mGidHelper.getGid();
        boolean isFirstRun = TextUtils.isEmpty(gid);
        if (!TextUtils.isEmpty(gid)) {
            gidParam.gid = gid;
        }
        SharedPreferences.Editor editor = mSharePreferences.edit();
        // Device Model
        if (compareAndUpdate(KEY_DEVICE_MODEL, Build.MODEL, editor) || isFirstRun) {
            // Both compareAndUpdate overloads return true, so every property guarded this way is
            // filled on each pass, whatever isFirstRun is.
            gidParam.deviceModel = Build.MODEL;
        }

        // Device Version
        if (compareAndUpdate(KEY_DEVICE_VERSION, Build.VERSION.RELEASE, editor) || isFirstRun) {
            gidParam.deviceVersion = Build.VERSION.RELEASE;
        }

        // Android Id
        String androidId = DeviceInfoUtils.getAndroidId();
        if (compareAndUpdate(KEY_ANDROID_ID, androidId, editor) || isFirstRun) {
            gidParam.androidId = androidId;
        }

        // IMEI
        String imei = DeviceInfoUtils.getIMEI();
        if (compareAndUpdate(KEY_IMEI, imei, editor) || isFirstRun) {
            gidParam.imei = imei;
        }

        // Serial Number
        String serialNumber = DeviceInfoUtils.getSimSerialNumber();
        if (compareAndUpdate(KEY_SERIAL_NUMBER, serialNumber, editor) || isFirstRun) {
            gidParam.serialNumber = serialNumber;
        }

        // Core Number
        int coreNumber = DeviceInfoUtils.getNumberOfCPUCores();
        // Numbers are compared as strings, e.g. 8 cores as "8", while the body gets the int.
        if (compareAndUpdate(KEY_CORE_NUMBER, String.valueOf(coreNumber), editor) || isFirstRun) {
            gidParam.coreNumber = coreNumber;
        }

        // Wifi Mac
        String wifiMac = DeviceInfoUtils.getMacAddr();
        if (compareAndUpdate(KEY_WIFI_MAC, wifiMac, editor) || isFirstRun) {
            gidParam.wifiMac = wifiMac;
        }

        // Bluetooth Mac
        String bluetoothMac = DeviceInfoUtils.getBluetoothAddr();
        if (compareAndUpdate(KEY_BLUETOOTH_MAC, bluetoothMac, editor) || isFirstRun) {
            gidParam.bluetoothMac = bluetoothMac;
        }

        // Display Metrics
        if (mContext instanceof ReactApplicationContext) {
            // Width and height need a live Activity; with a non-React context or no current
            // activity they are left unset.
            Activity activity = ((ReactApplicationContext) mContext).getCurrentActivity();
            if (activity != null) {
                DisplayMetrics displayMetrics = DeviceInfoUtils.getDisplayMetrics(activity);
                if (compareAndUpdate(KEY_DISPLAY_WIDTH, String.valueOf(displayMetrics.widthPixels), editor) || isFirstRun) {
                    gidParam.displayWidth = displayMetrics.widthPixels;
                }
                if (compareAndUpdate(KEY_DISPLAY_HEIGHT, String.valueOf(displayMetrics.heightPixels), editor) || isFirstRun) {
                    gidParam.displayHeight = displayMetrics.heightPixels;
                }
            }
        }

        // Kernel Version
        String kernelVersion = DeviceInfoUtils.getKernelVersion();
        if (compareAndUpdate(KEY_KERNEL_VERSION, kernelVersion, editor) || isFirstRun) {
            gidParam.kernelVersion = kernelVersion;
        }

        // Sensor Names
        List<String> sensors = DeviceInfoUtils.getSensorNameList();
        // Lists go through the List overload of compareAndUpdate.
        if (compareAndUpdate(KEY_SENSORS, sensors, editor) || isFirstRun) {
            gidParam.sensors = sensors;
        }

        if (compareAndUpdate(KEY_BUILD_ID, Build.ID, editor) || isFirstRun) {
            gidParam.buildId = Build.ID;
        }

        if (compareAndUpdate(KEY_DISPLAY, Build.DISPLAY, editor) || isFirstRun) {
            gidParam.display = Build.DISPLAY;
        }

        if (compareAndUpdate(KEY_PRODUCT, Build.PRODUCT, editor) || isFirstRun) {
            gidParam.product = Build.PRODUCT;
        }

        if (compareAndUpdate(KEY_DEVICE, Build.DEVICE, editor) || isFirstRun) {
            gidParam.device = Build.DEVICE;
        }

        if (compareAndUpdate(KEY_BOARD, Build.BOARD, editor) || isFirstRun) {
            gidParam.board = Build.BOARD;
        }

        if (compareAndUpdate(KEY_MANUFACTURER, Build.MANUFACTURER, editor) || isFirstRun) {
            gidParam.manufacturer = Build.MANUFACTURER;
        }

        if (compareAndUpdate(KEY_BRAND, Build.BRAND, editor) || isFirstRun) {
            gidParam.brand = Build.BRAND;
        }

        if (compareAndUpdate(KEY_BOOTLOADER, Build.BOOTLOADER, editor) || isFirstRun) {
            gidParam.bootloader = Build.BOOTLOADER;
        }

        if (compareAndUpdate(KEY_HARDWARE, Build.HARDWARE, editor) || isFirstRun) {
            gidParam.hardware = Build.HARDWARE;
        }

        if (compareAndUpdate(KEY_SERIAL, Build.SERIAL, editor) || isFirstRun) {
            gidParam.serial = Build.SERIAL;
        }

        List<String> abi = DeviceInfoUtils.getSupportedABIList();
        if (compareAndUpdate(KEY_ABI, abi, editor) || isFirstRun) {
            gidParam.abi = abi;
        }

        if (compareAndUpdate(KEY_INCREMENTAL, Build.VERSION.INCREMENTAL, editor) || isFirstRun) {
            gidParam.incremental = Build.VERSION.INCREMENTAL;
        }

        // Build.VERSION.BASE_OS exists only from API 23, so older devices never send it.
        if (Build.VERSION.SDK_INT >= 23) {
            if (compareAndUpdate(KEY_BASE_OS, Build.VERSION.BASE_OS, editor) || isFirstRun) {
                gidParam.baseOS = Build.VERSION.BASE_OS;
            }
        }

        if (compareAndUpdate(KEY_SDK_VERSION, String.valueOf(Build.VERSION.SDK_INT), editor) || isFirstRun) {
            gidParam.sdkVersion = Build.VERSION.SDK_INT;
        }

        if (compareAndUpdate(KEY_FINGERPRINT, Build.FINGERPRINT, editor) || isFirstRun) {
            gidParam.fingerprint = Build.FINGERPRINT;
        }

        // Applies the editor asynchronously; the compareAndUpdate bodies put nothing into it.
        editor.apply();
        return gidParam;
    }

    /**
     * Serializes the param with Jackson and posts it as the form field "data", not as a JSON body.
     * The call is asynchronous, so the flag is cleared in the callback rather than here.
     */
    private void request(GidParam gidParam) {
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            String json = objectMapper.writeValueAsString(gidParam);
            // The flag must be cleared on this early return, or polling would never send again.
            if (TextUtils.isEmpty(json)) {
                mIsOnRequest.set(false);
                return;
            }
            RequestBody body = new FormBody.Builder()
                    .add("data", json)
                    .build();
            final Request request = new Request.Builder()
                    .url(URL)
                    .post(body)
                    .build();
            // Taken just before enqueueing, so the measured round trip includes queueing, network
            // and server time.
            final long startTime = SystemClock.elapsedRealtime();
            mOkHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // Clearing the flag lets the next 30-second poll retry.
                    mIsOnRequest.set(false);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // A non-2xx status is dropped silently; the finally still clears the flag,
                        // also when parsing throws.
                        if (response.isSuccessful()) {
                            ObjectMapper objectMapper = new ObjectMapper();
                            String json = response.body().string();
                            GidResult result = objectMapper.readValue(json, GidResult.class);
                            if (result != null && result.ret) {
                                GidResult.DeviceIdData data = result.data;
                                // The id is accepted only when ret is true and gid is non-empty;
                                // anything else leaves the stored id unchanged, and polling
                                // continues.
                                if (data != null && !TextUtils.isEmpty(data.gid)) {
                                    // Saving also fills GidHelper's cache, so the polling loop's
                                    // next id check ends it.
                                    mGidHelper.saveGid(data.gid);

                                    // 以请求往返的中点作为服务器时间对应的本地时刻
                                    final long endTime = SystemClock.elapsedRealtime();
                                    // Example: start 10000 ms and end 10400 ms give 200, so ITime
                                    // is 10200.
                                    long elapsedTime = (endTime - startTime) / 2;
                                    final long ITime = startTime + elapsedTime;

                                    // ServerTimeHolder then returns serverTime plus the elapsed ms
                                    // since ITime, or the local wall clock while either value is
                                    // 0.
                                    ServerTimeHolder.init(data.serverTime, ITime);
                                }
                            }
                        }
                    } finally {
                        mIsOnRequest.set(false);
                    }
                }
            });
        } catch (JsonProcessingException e) {
            // Serialization errors are logged and clear the flag, so the next poll tries again.
            Lg.e(TAG, e.getMessage(), e);
            mIsOnRequest.set(false);
        }
    }

    /**
     * Returns true for any key and value without reading or writing preferences; the List overload
     * below behaves the same.
     */
    private boolean compareAndUpdate(String key, String newValue, SharedPreferences.Editor editor) {
        return true;
    }

    private boolean compareAndUpdate(String key, List<String> newValue, SharedPreferences.Editor editor) {
        return true;
    }

    private boolean setEquals(Set<String> o1, Set<String> o2) {
        return o1 == o2 || (o1 != null && o2 != null && o1.equals(o2));
    }

}
