/*
 * Collects device identifiers and build properties into a GidParam and posts them to the gid
 * endpoint until a gid is known locally. start2 runs once per instance. After GidHelper.requestGid
 * answers, with or without a gid, a background thread loops: collect, upload, sleep 30 s. It stops
 * once gidHelper.getGid() is non-empty or the thread is interrupted. The uploading flag allows at
 * most one request in flight, and every exit path of an upload clears it. When a response carries
 * a gid, it is passed to GidHelper.setGid, and the loop sees it on its next check.
 */
package com.evsafen.sdk.uelog;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.evsafen.GlobalEnv;
import com.evsafen.sdk.bean.request.GidParam;
import com.evsafen.sdk.bean.response.GidResult;
import com.evsafen.sdk.crypto.EncryptionHelper;
import com.evsafen.sdk.utils.AppLifecycleUtils;
import com.evsafen.sdk.utils.DeviceIdUtils;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.OkHttpClientProvider;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

public class DeviceInfoHelper {

    private static final String TAG = "DeviceInfoHelper";
    /**
     * Created on the first getInstance call and keeps the context exactly as that call passed it.
     * GidHelper, by contrast, stores the application context.
     */
    private static DeviceInfoHelper instance;
    private Context context;
    private GidHelper gidHelper;
    private EncryptionHelper deviceStore;
    private SharedPreferences prefs;
    /**
     * True while an upload is outstanding. The loop claims it with compareAndSet(false, true), and
     * uploadDeviceInfo sets it back to false on every outcome.
     */
    private AtomicBoolean uploading;

    private static final String KEY_DEVICE_MODEL = "device_model";
    private static final String KEY_DEVICE_VERSION = "device_version";
    private static final String KEY_ANDROID_ID = "android_id";
    private static final String KEY_IMEI = "imei";
    private static final String KEY_SERIAL_NUMBER = "serial_number";
    private static final String KEY_CORE_NUMBER = "core_number";
    private static final String KEY_WIFI_MAC = "wifi_mac";
    private static final String KEY_BLUETOOTH_MAC = "bluetooth_mac";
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

    /**
     * Fixed once at class load: the production endpoint when GlobalEnv.isProduct() is true, the
     * test endpoint otherwise.
     */
    private static final String GID_URL = GlobalEnv.isProduct() ?
            "https://ms.shop-prod.example/stat/app/gid" :
            "http://ms.shop-test.example/stat/app/gid";
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");
    /**
     * Set by the first start2 call; any later call returns without doing anything.
     */
    private boolean started;

    /**
     * Double-checked creation. Calls after the first one ignore their context argument.
     */
    public static DeviceInfoHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (DeviceInfoHelper.class) {
                if (instance == null) {
                    instance = new DeviceInfoHelper(context);
                }
            }
        }
        return instance;
    }

    private DeviceInfoHelper(Context context) {
        this.context = context;
        gidHelper = GidHelper.getInstance(context);
        deviceStore = EncryptionHelper.getInstance(this.context);
        prefs = context.getSharedPreferences("device", Context.MODE_PRIVATE);
        uploading = new AtomicBoolean();
    }

    public void start2() {
        if (!started) {
            started = true;
        } else {
            return;
        }

        // The callback runs whether or not a gid was found. The gid check comes only after the
        // first upload and sleep, so at least one upload is tried even when a gid already exists.
        gidHelper.requestGid(new GidHelper.GidCallback() {
            @Override
            public void onGidReady(String gid) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        while (true) {
                            try {
                                GidParam info = collectDeviceInfo();
                                // When the previous request is still outstanding, this round skips
                                // the upload and only sleeps.
                                if (info != null && uploading.compareAndSet(false, true)) {
                                    uploadDeviceInfo(info);
                                }
                                // Waits 30,000 ms between rounds. Only a stored gid or an
                                // InterruptedException ends the loop.
                                Thread.sleep(30 * 1000);
                                if (!TextUtils.isEmpty(gidHelper.getGid())) {
                                    break;
                                }
                            } catch (InterruptedException e) {
                                Logger.error(TAG, e.getMessage(), e);
                                break;
                            }
                        }
                    }
                }).start();
            }
        });
    }

    /**
     * Builds a fresh GidParam on every call. gidLost is true when neither the cache, the file nor
     * the store holds a gid. Each field is set when shouldUpdate returns true or gidLost is true.
     * Both shouldUpdate overloads return true for every input and never write to the editor, so
     * every field is filled on every call and editor.apply commits an empty edit.
     */
    private GidParam collectDeviceInfo() {

        GidParam bean = new GidParam();
        // The root state is sent as the string 1 or 0.
        bean.isRoot = String.valueOf(AppLifecycleUtils.isDeviceRooted() ? 1 : 0);
        bean.deviceId = DeviceIdUtils.getDeviceId2();

        String gid = gidHelper.getGid();
        final boolean gidLost = TextUtils.isEmpty(gid);
        // When no gid is known, bean.gid is left unset.
        if (!TextUtils.isEmpty(gid)) {
            bean.gid = gid;
        }

        SharedPreferences.Editor editor = prefs.edit();

        if (shouldUpdate(KEY_DEVICE_MODEL, Build.MODEL, editor) || gidLost) {
            bean.deviceModel = Build.MODEL;
        }
        if (shouldUpdate(KEY_DEVICE_VERSION, Build.VERSION.RELEASE, editor) || gidLost) {
            bean.deviceVersion = Build.VERSION.RELEASE;
        }
        String androidId = DeviceIdUtils.getAndroidId();
        if (shouldUpdate(KEY_ANDROID_ID, androidId, editor) || gidLost) {
            bean.androidId = androidId;
        }
        String imei = DeviceIdUtils.getImei();
        if (shouldUpdate(KEY_IMEI, imei, editor) || gidLost) {
            bean.imei = imei;
        }

        if (shouldUpdate(KEY_SERIAL, DeviceIdUtils.getSerialNumber(), editor) || gidLost) {
            bean.serial = DeviceIdUtils.getSerialNumber();
        }
        int coreNum = DeviceIdUtils.getCpuCount();
        if (shouldUpdate(KEY_CORE_NUMBER, String.valueOf(coreNum), editor) || gidLost) {
            bean.coreNumber = coreNum;
        }
        String wifiMac = DeviceIdUtils.getMacAddress2();
        if (shouldUpdate(KEY_WIFI_MAC, wifiMac, editor) || gidLost) {
            bean.wifiMac = wifiMac;
        }
        String btMac = DeviceIdUtils.getBluetoothMac();
        if (shouldUpdate(KEY_BLUETOOTH_MAC, btMac, editor) || gidLost) {
            bean.bluetoothMac = btMac;
        }

        // When the display metrics are null, width, height and density all stay unset. Density,
        // when set, is assigned directly without a shouldUpdate check.
        DisplayMetrics metrics = DeviceIdUtils.getDisplayMetrics(context);
        if (metrics != null) {
            if (shouldUpdate(KEY_DISPLAY_WIDTH, String.valueOf(metrics.widthPixels), editor) || gidLost) {
                bean.displayWidth = metrics.widthPixels;
            }
            if (shouldUpdate(KEY_DISPLAY_HEIGHT, String.valueOf(metrics.heightPixels), editor) || gidLost) {
                bean.displayHeight = metrics.heightPixels;
            }
            bean.displayDensity = metrics.density;
        }

        String kernelVersion = DeviceIdUtils.getKernelVersion();
        if (shouldUpdate(KEY_KERNEL_VERSION, kernelVersion, editor) || gidLost) {
            bean.kernelVersion = kernelVersion;
        }
        List<String> sensors = DeviceIdUtils.getSensorNames();
        if (shouldUpdate(KEY_SENSORS, sensors, editor) || gidLost) {
            bean.sensors = sensors;
        }


        if (shouldUpdate(KEY_BUILD_ID, Build.ID, editor) || gidLost) {
            bean.buildId = Build.ID;
        }
        if (shouldUpdate(KEY_DISPLAY, Build.DISPLAY, editor) || gidLost) {
            bean.display = Build.DISPLAY;
        }
        if (shouldUpdate(KEY_PRODUCT, Build.PRODUCT, editor) || gidLost) {
            bean.product = Build.PRODUCT;
        }
        if (shouldUpdate(KEY_DEVICE, Build.DEVICE, editor) || gidLost) {
            bean.device = Build.DEVICE;
        }
        if (shouldUpdate(KEY_BOARD, Build.BOARD, editor) || gidLost) {
            bean.board = Build.BOARD;
        }
        if (shouldUpdate(KEY_MANUFACTURER, Build.MANUFACTURER, editor) || gidLost) {
            bean.manufacturer = Build.MANUFACTURER;
        }
        if (shouldUpdate(KEY_BRAND, Build.BRAND, editor) || gidLost) {
            bean.brand = Build.BRAND;
        }
        if (shouldUpdate(KEY_BOOTLOADER, Build.BOOTLOADER, editor) || gidLost) {
            bean.bootloader = Build.BOOTLOADER;
        }
        if (shouldUpdate(KEY_HARDWARE, Build.HARDWARE, editor) || gidLost) {
            bean.hardware = Build.HARDWARE;
        }
        if (shouldUpdate(KEY_SERIAL, DeviceIdUtils.getSerialNumber(), editor) || gidLost) {
            bean.serial = DeviceIdUtils.getSerialNumber();
        }
        List<String> abi = DeviceIdUtils.getSupportedAbis();
        if (shouldUpdate(KEY_ABI, abi, editor) || gidLost) {
            bean.abi = abi;
        }


        if (shouldUpdate(KEY_INCREMENTAL, Build.VERSION.INCREMENTAL, editor) || gidLost) {
            bean.incremental = Build.VERSION.INCREMENTAL;
        }
        // Build.VERSION.BASE_OS exists only from API 23, so older devices leave baseOS unset.
        if (Build.VERSION.SDK_INT >= 23) {
            if (shouldUpdate(KEY_BASE_OS, Build.VERSION.BASE_OS, editor) || gidLost) {
                bean.baseOS = Build.VERSION.BASE_OS;
            }
        }
        if (shouldUpdate(KEY_SDK_VERSION, String.valueOf(Build.VERSION.SDK_INT), editor) || gidLost) {
            bean.sdkVersion = Build.VERSION.SDK_INT;
        }
        if (shouldUpdate(KEY_FINGERPRINT, Build.FINGERPRINT, editor) || gidLost) {
            bean.fingerprint = Build.FINGERPRINT;
        }

        editor.apply();
        return bean;
    }

    /**
     * Serializes the bean with Jackson and posts it as a single form field named data, so the JSON
     * goes in a form-encoded body. Only the loop calls this, after claiming the uploading flag.
     * Each outcome clears the flag: empty JSON, a serialization error, a network failure, or the
     * finally block in onResponse.
     */
    private void uploadDeviceInfo(GidParam info) {
        try {
            ObjectMapper mapper = new ObjectMapper();
            String json = mapper.writeValueAsString(info);
            if (TextUtils.isEmpty(json)) {
                uploading.set(false);
                return;
            }

            FormBody requestBody = new FormBody.Builder()
                    .add("data", json)
                    .build();
            Request request = new Request.Builder()
                    .url(GID_URL)
                    .post(requestBody)
                    .build();

            SystemClock.elapsedRealtime();

            OkHttpClientProvider.getClient().newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    uploading.set(false);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    SystemClock.elapsedRealtime();
                    try {
                        // Any non-successful status is dropped. The flag is still cleared, so the
                        // loop posts again on its next round.
                        if (response.isSuccessful()) {
                            String result = response.body().string();
                            ObjectMapper mapper = new ObjectMapper();
                            GidResult parsed = mapper.readValue(result, GidResult.class);
                            // The gid is taken only when the body parses, ret is true, data is
                            // non-null and data.gid is non-empty.
                            if (null != parsed && parsed.ret) {
                                GidResult.DeviceIdData deviceIdData = parsed.data;
                                // The gid is stored only while GidHelper.pendingCallbacks is
                                // non-null. setGid sets that list to null, so once any setGid has
                                // run in the process, later responses here no longer change the
                                // gid.
                                if (deviceIdData != null && !TextUtils.isEmpty(deviceIdData.gid)
                                        && GidHelper.pendingCallbacks != null) {
                                    // setGid updates the cache, notifies the waiters from awaitGid
                                    // and writes the persisted copies.
                                    gidHelper.setGid(deviceIdData.gid);
                                    Logger.debug(TAG, "from network save gid: " + deviceIdData.gid);
                                }
                            }
                        }
                    } finally {
                        response.close();
                        // Also after a body that fails to parse, so the next round uploads again.
                        uploading.set(false);
                    }
                }
            });

        } catch (JsonProcessingException e) {
            Logger.error(TAG, e.getMessage(), e);
            uploading.set(false);
        }
    }


    /**
     * Returns true for any key and value and leaves the editor untouched, so no comparison with
     * the stored preferences takes place.
     */
    private boolean shouldUpdate(String key, String value, SharedPreferences.Editor editor) {
        return true;
    }

    private boolean shouldUpdate(String key, List<String> sets, SharedPreferences.Editor editor) {
        return true;
    }

    /**
     * True when both arguments are the same reference, both are null, or they are equal as sets.
     */
    private boolean isSameSet(Set<String> set1, Set<String> set2) {
        return set1 == set2 || (set1 != null && set2 != null && set1.equals(set2));
    }

}
