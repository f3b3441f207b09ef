/*
 * Gathers device and environment identifiers on Android: a persistent device id, telephony ids,
 * MAC and Bluetooth addresses, and CPU, display, kernel, sensor, ABI and cell-tower data.
 * getDeviceId2 builds its id at most once per process. It checks an in-memory cache, then an
 * encrypted file in the app's files directory, and otherwise hashes the first usable hardware id
 * into a name-based UUID and writes it back, so later launches read the same value. Most readers
 * fetch the Application through ApplicationUtil and return an empty string or null when it is
 * absent or a runtime permission is missing. getCellInfo keeps its own ten-second cache in static
 * fields.
 */
package com.evsafen.sdk.utils;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.evsafen.sdk.bean.CellInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

public class DeviceIdUtils {
    private static final String LOG_TAG = "DeviceInfoUtils";
    private static android.support.v4.content.LocalBroadcastManager broadcastManager;
    private static Intent ethernetIntent;
    /**
     * SystemClock.elapsedRealtime() at the last successful getCellInfo fill; zero means never
     * filled, which isCellInfoExpired treats as expired.
     */
    private static long cellInfoTimestamp;
    private static String cachedString;
    /**
     * Last CellInfo built by getCellInfo, returned as-is while isCellInfoExpired is false.
     */
    private static CellInfo cellInfoCache;
    /**
     * Once set, getDeviceId2 returns this value for the rest of the process; it is assigned only
     * while holding sLock.
     */
    private static String deviceIdCache;
    private static final String ACTION_ETHERNET_NOUDID = "com.garronix.action.ethernet.noudid";
    /**
     * Serialises the read-file, generate and save sequence so concurrent first calls cannot
     * produce and persist two different ids.
     */
    private static final Object sLock = new Object();
    private static long classLoadTime = System.currentTimeMillis();
    private static boolean enabled = true;

    /**
     * 获取 DeviceId
     */
    @android.support.annotation.WorkerThread
    public static String getDeviceId2() {
        // Returned only when UTF-8 encoding is unavailable, leaving deviceIdCache null so a later
        // call tries again.
        String uuid = "";
        // 1. 获取缓存的 deviceId
        if (deviceIdCache != null) {
            return deviceIdCache;
        }

        synchronized (sLock) {
            if (deviceIdCache != null) {
                return deviceIdCache;
            }

            // 2. 读取持久化的 deviceId
            String domestic = readCachedDeviceId();
            // An empty result (no Application, missing or empty file, or content that decrypts to
            // empty) falls through to generating a new id.
            if (!TextUtils.isEmpty(domestic)) {
                deviceIdCache = domestic;
                return deviceIdCache;
            }

            // 2. 生成 deviceId
            String syntheticId = UniqueIdUtil.generateUniqueId();
            // Fallback order is UniqueIdUtil, then IMEI, then ANDROID_ID, then SIM serial; each
            // source is asked only when every earlier one gave an empty string.
            if (TextUtils.isEmpty(syntheticId)) {
                syntheticId = getImei();
            }
            if (TextUtils.isEmpty(syntheticId)) {
                syntheticId = getAndroidId();
            }
            if (TextUtils.isEmpty(syntheticId)) {
                syntheticId = getSimSerialNumber2();
            }

            try {
                if (!TextUtils.isEmpty(syntheticId)) {
                    // nameUUIDFromBytes yields an MD5-based version 3 UUID, so the same source
                    // string always maps to the same UUID, e.g. an unchanged IMEI reproduces the
                    // id even if the saved file was lost.
                    deviceIdCache = UUID.nameUUIDFromBytes(syntheticId.getBytes("utf8")).toString();
                } else {
                    // With no hardware source the id is random and survives only through the saved
                    // file.
                    deviceIdCache = UUID.randomUUID().toString();
                }
                // 3. 保存 deviceId
                saveDeviceId(deviceIdCache);

                return deviceIdCache;
            } catch (UnsupportedEncodingException e) {
                Logger.error(LOG_TAG, "Unsupported encoding", e);
                return uuid;
            }
        }
    }

    /**
     * Returns the decrypted content of the "synthetic" file via FileUtils.
     */
    private static String readCachedDeviceId() {
        File file = getSyntheticIdFile();
        return FileUtils.readDecryptedFile(file);
    }

    private static void saveDeviceId(String str) {
        FileUtils.writeEncryptedFile(getSyntheticIdFile(), str);
    }

    /**
     * Locates the file that persists the device id, creating an empty one if absent so the first
     * read finds a file; returns null without an Application, and a failed creation is only
     * logged, with the File still returned.
     */
    private static File getSyntheticIdFile() {
        Application application = ApplicationUtil.getApplication();
        if (application == null) {
            return null;
        }

        File dir = application.getFilesDir();
        File file = new File(dir, "synthetic");
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                Logger.error(LOG_TAG, "create file error", e);
            }
        }

        return file;
    }

    /**
     * 获取 ANDROID_ID，无效时返回空字符串
     *
     * @return AndroidId
     */
    public static String getAndroidId() {
        String aid = "";
        Context ctx = ApplicationUtil.getApplication();
        if (ctx == null) {
            return aid;
        }

        // "android_id" is the Settings.Secure key for ANDROID_ID.
        aid = Settings.Secure.getString(ctx.getContentResolver(), "android_id");
        // Besides the isValidId rules, one fixed value is also rejected and mapped to an empty
        // string.
        if (isValidId(aid) && !"9774d56d682e549c".equals(aid)) {
            return aid;
        } else {
            return "";
        }
    }

    private static String readImei() {
        Context ctx = ApplicationUtil.getApplication();
        if (ctx == null) {
            return "";
        }

        String imei;
        // From API 23, READ_PHONE_STATE is checked at run time; without it no TelephonyManager
        // call is made.
        if (Build.VERSION.SDK_INT >= 23 && ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }

        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        // getDeviceId can still throw SecurityException, which is logged and turned into an empty
        // string.
        try {
            imei = tm.getDeviceId();
        } catch (SecurityException e) {
            Logger.error(LOG_TAG, "Cannot get device id", e);
            return "";
        }

        return isValidId(imei) ? imei : "";
    }

    public static String getImei() {
        return readImei();
    }

    /**
     * Same permission and validity handling as readImei, applied to the SIM serial number.
     */
    public static String getSimSerialNumber2() {

        Context ctx = ApplicationUtil.getApplication();
        if (ctx == null) {
            return "";
        }

        String sim = "";
        if (Build.VERSION.SDK_INT >= 23 && ctx.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }

        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        try {
            sim = tm.getSimSerialNumber();
        } catch (SecurityException e) {
            Logger.error(LOG_TAG, "Cannot get sim serial number", e);
            return "";
        }

        return isValidId(sim) ? sim : "";
    }

    public static String getSerialNumber() {
        String serial;

        Application app = ApplicationUtil.getApplication();
        if (app == null) {
            return "";
        }

        // From Android P the serial needs READ_PHONE_STATE and comes from Build.getSerial, called
        // reflectively; any reflection or security failure yields an empty string.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (ActivityCompat.checkSelfPermission(app, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                return "";
            }

            try {
                Method get = Build.class.getDeclaredMethod("getSerial");
                serial = (String) get.invoke(null);
            } catch (Exception e) {
                Logger.error(LOG_TAG, "Error while invoke getSerial method", e);
                return "";
            }
        } else {
            serial = android.os.Build.SERIAL;
        }
        // Unlike the IMEI and SIM readers, this result is not passed through isValidId.
        return serial;
    }

    /**
     * Rejects null or empty ids, all-zero ids such as "000000000000000", and masked ids containing
     * '*'.
     */
    private static boolean isValidId(String id) {
        return !TextUtils.isEmpty(id) && !id.matches("0+") && !id.contains("*");
    }

    public static int getCpuCount() {
        // Below API 17 the count comes from the cpuN entries in sysfs; otherwise from the
        // runtime's available-processor count.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return countCpuCores();
        } else {
            return Runtime.getRuntime().availableProcessors();
        }
    }

    private static int countCpuCores() {
        class CpuDirFilter implements FileFilter {
            @Override
            public boolean accept(File file) {
                // Matches names such as "cpu0" or "cpu12" but not siblings such as "cpufreq" or
                // "cpuidle".
                String cpuInfoRegex = "cpu[0-9]+";
                return Pattern.matches(cpuInfoRegex, file.getName());
            }
        }

        int cores;
        try {
            File dir = new File("/sys/devices/system/cpu/");
            CpuDirFilter dirFilter = new CpuDirFilter();
            File[] cpuFiles = dir.listFiles(dirFilter);
            cores = cpuFiles.length;
        } catch (Exception e) {
            // Any failure while listing the directory is reported as a single core.
            cores = 1;
        }
        return cores;
    }

    /**
     * Get mac address of specified network device.
     *
     * @param interfaceName The network interface to be looked up.
     * @return MAC address in lower case format. Returns empty string
     * if mac info cannot be retrieved.
     */
    public static String getMacAddressOfInterface(String interfaceName) {
        // A null name yields null, not the empty string the doc describes.
        if (interfaceName == null) {
            return null;
        }
        String hardwareAddressStr = "";
        try {
            List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface nif : interfaces) {
                if (nif.getName().equalsIgnoreCase(interfaceName)) {
                    byte[] hardwareAddress = nif.getHardwareAddress();
                    if (hardwareAddress == null) {
                        return "";
                    }

                    // Each byte becomes two uppercase hex digits plus a colon, the trailing colon
                    // is dropped and the result lowercased, e.g. bytes {0x02, 0xAB} give "02:AB:"
                    // then "02:ab".
                    StringBuilder macAddressBuilder = new StringBuilder();
                    for (byte b : hardwareAddress) {
                        macAddressBuilder.append(String.format("%02X:", b));
                    }
                    if (macAddressBuilder.length() > 0) {
                        macAddressBuilder.deleteCharAt(macAddressBuilder.length() - 1);
                    }
                    hardwareAddressStr = macAddressBuilder.toString().toLowerCase();
                    return hardwareAddressStr;
                }
            }
        } catch (Exception e) {
            Logger.error(LOG_TAG, "exception", e);
        }
        // Empty when no interface has that name or enumeration threw.
        return hardwareAddressStr;
    }

    /**
     * 获取 Mac 地址
     */
    public static String getMacAddress2() {
        String macAddress;
        Application application = ApplicationUtil.getApplication();
        if (application == null) {
            return "";
        }

        // 1. 获取以太网 Mac 地址
        macAddress = getMacAddressOfInterface("eth0");
        // 2. 获取 WiFi Mac 地址
        if (TextUtils.isEmpty(macAddress) || macAddress.length() <= 0) {
            // Below Android M the WiFi MAC comes from WifiManager's connection info; from M onward
            // it is read from the wlan0 interface directly.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                WifiManager wifiMan = (WifiManager) application.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiMan.getConnectionInfo();
                macAddress = wifiInfo.getMacAddress();
                if (macAddress == null) {
                    macAddress = "";
                } else {
                    macAddress = macAddress.toLowerCase();
                }
            } else {
                macAddress = getMacAddressOfInterface("wlan0");
            }
        }

        return macAddress;
    }

    /**
     * 获取蓝牙地址
     */
    public static String getBluetoothMac() {
        Application application = ApplicationUtil.getApplication();
        if (application == null) {
            return "";
        }

        String address = "";
        try {
            // Below Android M the address comes from the default BluetoothAdapter, from M onward
            // from the "bluetooth_address" secure setting.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                if (adapter != null) {
                    address = adapter.getAddress();
                }
            } else {
                address = android.provider.Settings.Secure.getString(application.getContentResolver(), "bluetooth_address");
            }

            // A null address becomes empty and any other is lowercased; an exception leaves
            // whatever value was reached, logged.
            if (address == null) {
                address = "";
            } else {
                address = address.toLowerCase();
            }
        } catch (Exception e1) {
            Logger.error(LOG_TAG, "exception", e1);
        }

        return address;
    }

    /**
     * 获取屏幕参数
     */
    public static DisplayMetrics getDisplayMetrics(Context context) {
        // context must be non-null; returns null when the WindowManager has no default display.
        DisplayMetrics metrics = new DisplayMetrics();

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display == null) {
            return null;
        }
        display.getMetrics(metrics);

        return metrics;
    }

    /**
     * 获取 linux kernel 版本
     */
    public static String getKernelVersion() {
        String kernelVersion = "";
        InputStream inputStream;
        try {
            // /proc/version is a one-line kernel description; a missing file yields an empty
            // version.
            inputStream = new FileInputStream("/proc/version");
        } catch (FileNotFoundException e) {
            Logger.error(LOG_TAG, "cannot get kernel version", e);
            return kernelVersion;
        }
        int BUFFER_SIZE = 8 * 1024;
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(
                inputStream), BUFFER_SIZE);
        String info = "";
        String line;
        try {
            while ((line = bufferedReader.readLine()) != null) {
                // Lines are joined without separators before parsing.
                info = info + line;
            }
        } catch (IOException e) {
            Logger.error(LOG_TAG, "error", e);
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException e) {
                // ignored
            }
        }

        try {
            if (!TextUtils.isEmpty(info)) {
                // Takes the token after the first "version " up to the next space, e.g. "Linux
                // version 4.14.116 (builder@host) ..." gives "4.14.116"; an out-of-range substring
                // is caught and leaves the result empty.
                int beginIndex = info.indexOf("version ");
                String prefix = "version ";
                final int prefixLen = prefix.length();
                info = info.substring(beginIndex + prefixLen);
                int endIndex = info.indexOf(" ");
                kernelVersion = info.substring(0, endIndex);
            }
        } catch (IndexOutOfBoundsException e) {
            Logger.error(LOG_TAG, "error", e);
        }
        return kernelVersion;
    }

    /**
     * 获取传感器名列表
     */
    public static List<String> getSensorNames() {
        // Returns an empty list, never null, when no Application or sensor list is available.
        List<String> sensorNames = new ArrayList<>();

        Application application = ApplicationUtil.getApplication();
        if (application == null) {
            return sensorNames;
        }

        SensorManager sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
        List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
        if (sensors != null) {
            for (Sensor sensor : sensors) {
                sensorNames.add(sensor.getName());
            }
        }

        return sensorNames;
    }

    /**
     * 获取硬件支持的 abi
     *
     * @return 所有的 abi 名称(String)数组
     */
    public static List<String> getSupportedAbis() {
        // From Lollipop the full SUPPORTED_ABIS list is returned, otherwise exactly two entries;
        // Arrays.asList gives a fixed-size list, so callers cannot add or remove elements.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return Arrays.asList(Build.SUPPORTED_ABIS);
        } else {
            return Arrays.asList(Build.CPU_ABI, Build.CPU_ABI2);
        }
    }

    /**
     * 获取小区基站信息
     */
    public static CellInfo getCellInfo() {

        // Cache
        if (!isCellInfoExpired()) {
            return cellInfoCache;
        }

        Application app = ApplicationUtil.getApplication();
        if (app == null) {
            return null;
        }

        // 检查定位权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // From Android M, a missing ACCESS_COARSE_LOCATION returns null and leaves the cache
            // and its timestamp unchanged.
            if (app.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return null;
            }
        }

        CellInfo cellInfo = new CellInfo();
        TelephonyManager telephonyManager = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);

        // 获取 mcc	mnc
        String networkOperator = telephonyManager.getNetworkOperator();
        final int MCC_LEN = 3;
        // 前 3 位为 MCC，其余为 MNC
        if (networkOperator != null && networkOperator.length() >= 4) {
            cellInfo.mcc = networkOperator.substring(0, MCC_LEN);
            cellInfo.mnc = networkOperator.substring(MCC_LEN);
        }

        // 获取 cid	lac
        CellLocation cellLocation;

        // 获取失败时返回 null
        try {
            cellLocation = telephonyManager.getCellLocation();
        } catch (SecurityException e1) {
            Logger.error(LOG_TAG, "Cannot get cell location", e1);
            return null;
        }

        // GSM locations fill cid and lac directly; CDMA maps base-station id to cid and network id
        // to lac; any other or null location leaves both at their defaults.
        if (cellLocation instanceof GsmCellLocation) {
            cellInfo.cid = ((GsmCellLocation) cellLocation).getCid();
            cellInfo.lac = ((GsmCellLocation) cellLocation).getLac();
        } else if (cellLocation instanceof CdmaCellLocation) {
            cellInfo.cid = ((CdmaCellLocation) cellLocation).getBaseStationId();
            cellInfo.lac = ((CdmaCellLocation) cellLocation).getNetworkId();
        }

        // Only a fully built result refreshes the cache and its timestamp.
        cellInfoCache = cellInfo;
        cellInfoTimestamp = SystemClock.elapsedRealtime();
        return cellInfoCache;
    }

    private static boolean isCellInfoExpired() {
        // Expired when never filled or when at least 10,000 ms of elapsedRealtime have passed;
        // that clock counts deep sleep and ignores wall-clock changes.
        return cellInfoTimestamp == 0 || (SystemClock.elapsedRealtime() - cellInfoTimestamp) >= 10 * 1000;
    }
}
