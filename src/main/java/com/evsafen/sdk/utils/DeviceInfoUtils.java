/*
 * Collects device identifiers and hardware facts on demand. Most getters take the application from
 * ApplicationUtil and return an empty string, an empty list or null when that application or a
 * needed runtime permission is missing. getSyntheticDeviceID tries the other identifier getters in
 * turn as seeds and hashes the first usable one into a UUID. It persists that UUID through
 * FileUtil in an app-private file, so later calls and later process starts reuse it. Cell tower
 * data is kept in static fields and re-read from the telephony service at most once every ten
 * seconds.
 */
package com.evsafen.sdk.utils;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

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
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

@SuppressWarnings("MissingPermission")
public class DeviceInfoUtils {
    private static final String TAG = "DeviceInfoUtils";

    /**
     * Guards creation of the synthetic ID, so that threads calling it for the first time at the
     * same moment don't each derive and write their own value.
     */
    private static final Object SYNTHETIC_LOCK = new Object();
    /**
     * In-memory copy of the synthetic ID; it stays null until a stored or newly generated value
     * has been assigned.
     */
    private static String sSyntheticDeviceId;
    /**
     * SystemClock.elapsedRealtime() in milliseconds at the last cell fetch; 0 means no fetch has
     * happened yet, which isCellExpired treats as expired.
     */
    private static long sCellLastTime;

    /**
     * Last cell result, returned unchanged while isCellExpired() is false.
     */
    private static CellInfo sCellInfo;

    /**
     * Returns a stable per-install ID: memory cache first, then the stored file, and only then a
     * new UUID built from a hardware seed or at random. It returns an empty string only when UTF-8
     * encoding fails.
     */
    public static
    @Nullable
    String getSyntheticDeviceID() {
        // Lock-free fast path for the common case after the first successful call.
        if (sSyntheticDeviceId != null) {
            return sSyntheticDeviceId;
        }

        synchronized (SYNTHETIC_LOCK) {
            // Checked again inside the lock, because another thread may have set the ID while this
            // one waited.
            if (sSyntheticDeviceId != null) {
                return sSyntheticDeviceId;
            }

            // 从文件读取
            String deviceStored = readSyntheticDeviceId();
            // A stored ID wins over re-deriving one, so the value stays the same even if seed
            // sources change later or the stored ID was random.
            if (!TextUtils.isEmpty(deviceStored)) {
                sSyntheticDeviceId = deviceStored;
                return sSyntheticDeviceId;
            }

            // 生成新的ID
            try {
                // Seeds are tried in a fixed order: hook value, IMEI, Android ID, SIM serial. Each
                // getter yields "" when unavailable, so an empty result passes on to the next
                // source.
                String seed = HookUtils.getDeviceId();
                if (TextUtils.isEmpty(seed)) {
                    seed = getIMEI();
                }

                if (TextUtils.isEmpty(seed)) {
                    seed = getAndroidId();
                }

                if (TextUtils.isEmpty(seed)) {
                    seed = getSimSerialNumber();
                }

                String id;
                if (!TextUtils.isEmpty(seed)) {
                    // nameUUIDFromBytes gives a name-based UUID, so the same seed string always
                    // maps to the same ID, for example the same IMEI after the stored file is
                    // lost.
                    UUID uuid = UUID.nameUUIDFromBytes(seed.getBytes("utf8"));
                    id = uuid.toString();
                } else {
                    // With no seed, a random UUID is used. It stays stable only because it is
                    // written to the storage file below.
                    UUID uuid = UUID.randomUUID();
                    id = uuid.toString();
                }
                sSyntheticDeviceId = id;
                // If getStorageFile() returns null, the write does nothing and the ID lives only
                // in memory for this process.
                writeSyntheticDeviceId(sSyntheticDeviceId);
            } catch (UnsupportedEncodingException e) {
                Log.e(TAG, "Unsupported encoding", e);
                // Nothing is cached on this path, so the next call tries again from the start.
                return "";
            }
        }

        return sSyntheticDeviceId;
    }

    private static String readSyntheticDeviceId() {
        return FileUtil.read(getStorageFile());
    }

    private static void writeSyntheticDeviceId(String deviceId) {
        FileUtil.write(getStorageFile(), deviceId);
    }

    /**
     * Resolves to "synthetic" under the app's files dir and creates it empty when absent, so the
     * first read finds a file. Returns null without an application, which makes FileUtil.read
     * return "" and FileUtil.write do nothing.
     */
    private static File getStorageFile() {
        final File file;
        Application context = ApplicationUtil.getApplication();
        if (context != null) {
            File folder = context.getFilesDir();
            file = new File(folder, "synthetic");
            if (!file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    Log.e(TAG, "create file error", e);
                }
            }
        } else {
            file = null;
        }

        return file;
    }

    /**
     * Rejected by getAndroidId in addition to the isValid checks.
     */
    private static final String INVALID_ANDROID_ID = "9774d56d682e549c";

    public static String getAndroidId() {
        String id;
        Context context = ApplicationUtil.getApplication();
        if (context == null) {
            id = "";
        } else {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // Both checks must pass; otherwise the caller gets "" and getSyntheticDeviceID moves
            // on to the next seed.
            if (isValid(androidId) && !INVALID_ANDROID_ID.equals(androidId)) {
                id = androidId;
            } else {
                id = "";
            }
        }

        return id;
    }

    public static String getDeviceId() {
        Context context = ApplicationUtil.getApplication();
        if (context == null) {
            return "";
        }

        // Runtime permission check on API 23 and later; the SecurityException catch below still
        // covers devices that refuse the call anyway.
        if (Build.VERSION.SDK_INT >= 23
                && context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String s;
        try {
            s = telephonyManager.getDeviceId();
        } catch (SecurityException e) {
            return "";
        }
        if (isValid(s)) {
            return s;
        }
        return "";
    }

    /**
     * Same result as getDeviceId.
     */
    public static String getIMEI() {
        return getDeviceId();
    }

    /**
     * Same checks as getDeviceId, but reads the SIM serial; yields "" when there is no
     * application, no permission, a SecurityException or an invalid value.
     */
    public static String getSimSerialNumber() {
        final String simSerial;
        Context context = ApplicationUtil.getApplication();
        if (context == null) {
            simSerial = "";
        } else if (Build.VERSION.SDK_INT >= 23
                && context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            simSerial = "";
        } else {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String s;
            try {
                s = telephonyManager.getSimSerialNumber();
            } catch (SecurityException e) {
                s = "";
            }
            if (isValid(s)) {
                simSerial = s;
            } else {
                simSerial = "";
            }
        }

        return simSerial;
    }

    /**
     * Rejects null or empty values, all-zero values such as "000000000000000", and masked values
     * containing '*', such as "3512****".
     */
    private static boolean isValid(String value) {
        return !TextUtils.isEmpty(value)
                && !value.matches("0+")
                && !value.contains("*");
    }

    /**
     * From API 17, the runtime's processor count is used; older devices count CPU entries in sysfs
     * instead.
     */
    public static int getNumberOfCPUCores() {
        if (Build.VERSION.SDK_INT >= 17) {
            return Runtime.getRuntime().availableProcessors();
        } else {
            return getNumCoresOldPhones();
        }
    }

    private static int getNumCoresOldPhones() {
        try {
            File dir = new File("/sys/devices/system/cpu/");
            class CpuFilter implements FileFilter {
                @Override
                public boolean accept(File pathname) {
                    //Check if filename is "cpu", followed by one or more digits
                    if (Pattern.matches("cpu[0-9]+", pathname.getName())) {
                        return true;
                    }
                    return false;
                }
            }

            //Return the number of cores (virtual CPU devices)
            return dir.listFiles(new CpuFilter()).length;
        } catch (Exception e) {
            //Default to return 1 core
            return 1;
        }
    }

    /**
     * 获取mac地址
     * 对于Android 6.0+，从wlan0获取mac address
     *
     * @return mac address, or empty
     */
    public static String getMacAddr() {
        final String mac;
        Application context = ApplicationUtil.getApplication();
        if (context == null) {
            mac = "";
        } else {
            // Below API 23, the address comes from WifiInfo; from API 23 on, it is read from the
            // wlan0 network interface instead.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                WifiInfo info = wifi.getConnectionInfo();

                String r = info.getMacAddress();
                if (r == null) {
                    r = "";
                } else {
                    r = r.toLowerCase();
                }
                mac = r;
            } else {
                try {
                    List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
                    for (NetworkInterface nif : all) {
                        // Only the interface named wlan0 (any letter case) is read; without one,
                        // the loop ends and the result is "".
                        if (!nif.getName().equalsIgnoreCase("wlan0")) {
                            continue;
                        }

                        byte[] macBytes = nif.getHardwareAddress();
                        if (macBytes == null) {
                            return "";
                        }

                        StringBuilder res1 = new StringBuilder();
                        for (byte b : macBytes) {
                            // %02X on a byte prints it as two unsigned hex digits, so -1 becomes
                            // "FF"; bytes {0x00, 0x1A, ...} build "00:1A:...", which is lowercased
                            // on return.
                            res1.append(String.format("%02X:", b));
                        }

                        if (res1.length() > 0) {
                            // Drops the colon left after the last byte.
                            res1.deleteCharAt(res1.length() - 1);
                        }

                        return res1.toString().toLowerCase();
                    }
                } catch (Exception e) {
                    Log.e(TAG, "exception", e);
                }
                mac = "";
            }
        }

        return mac;
    }

    /**
     * 获取蓝牙MAC
     *
     * @return MAC address, or empty
     */
    public static String getBluetoothAddr() {
        String mac;
        Application application = ApplicationUtil.getApplication();
        if (application == null) {
            mac = "";
        } else {
            try {
                String r;
                // Below API 23, the adapter's address is used; from API 23 on, the address is read
                // from the "bluetooth_address" secure setting.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (bluetoothAdapter != null) {
                        r = bluetoothAdapter.getAddress();
                    } else {
                        r = "";
                    }
                } else {
                    r = Settings.Secure.getString(application.getContentResolver(), "bluetooth_address");
                }

                // Both sources can yield null, which becomes "". Any exception also gives "".
                if (r == null) {
                    r = "";
                } else {
                    r = r.toLowerCase();
                }

                mac = r;
            } catch (Exception e) {
                Log.e(TAG, "exception", e);
                mac = "";
            }
        }

        return mac;
    }

    /**
     * Fills a new DisplayMetrics from the activity's default display; activity must not be null.
     */
    public static DisplayMetrics getDisplayMetrics(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm;
    }

    /**
     * Returns the token after the first "version " in /proc/version, or "" when the file can't be
     * read or parsed.
     */
    public static String getKernelVersion() {
        String version = "";
        InputStream inputStream;
        try {
            inputStream = new FileInputStream("/proc/version");
        } catch (FileNotFoundException e) {
            Log.e(TAG, "cannot get kernel version", e);
            return version;
        }

        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream), 8 * 1024);
        String info = "";
        try {
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // Lines are joined without separators; /proc/version normally holds a single line.
                info = info + line;
            }
        } catch (IOException e) {
            Log.e(TAG, "error", e);
        } finally {
            try {
                bufferedReader.close();
            } catch (IOException e) {
                // ignore
            }
        }

        try {
            if (!TextUtils.isEmpty(info)) {
                String start = "version ";
                // For example, "Linux version 4.14.180 (gcc ...)" is cut to "4.14.180 (gcc ...)",
                // and the text up to the next space gives "4.14.180".
                int start_index = info.indexOf(start);
                info = info.substring(start_index + start.length());
                int end_index = info.indexOf(" ");
                version = info.substring(0, end_index);
            }
        } catch (IndexOutOfBoundsException e) {
            Log.e(TAG, "error", e);
        }
        return version;
    }

    @SuppressWarnings("deprecation")
    public static List<String> getSensorNameList() {
        List<String> sensorList = new ArrayList<>();

        Application context = ApplicationUtil.getApplication();
        if (context != null) {
            SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
            // TYPE_ALL lists every sensor; only the names are kept, in the order the manager
            // returns them.
            List<Sensor> sensors = sensorManager.getSensorList(Sensor.TYPE_ALL);
            if (sensors != null) {
                for (Sensor sensor : sensors) {
                    sensorList.add(sensor.getName());
                }
            }
        }

        return sensorList;
    }

    public static String getBSSID() {
        final String bssId;
        Application application = ApplicationUtil.getApplication();
        if (application == null) {
            bssId = "";
        } else {
            WifiManager wifi = (WifiManager) application.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // A disabled or missing Wi-Fi service gives "" without asking for connection info.
            if (wifi == null || !wifi.isWifiEnabled()) {
                // no wifi
                bssId = "";
            } else {
                WifiInfo info = wifi.getConnectionInfo();
                // Covers both a null WifiInfo and a null BSSID, then lowercases the result.
                String bssid = info == null ? "" : info.getBSSID();
                if (bssid == null) {
                    bssid = "";
                }
                bssId = bssid.toLowerCase();
            }
        }

        return bssId;
    }

    public static List<String> getSupportedABIList() {
        if (Build.VERSION.SDK_INT >= 21) {
            return Arrays.asList(Build.SUPPORTED_ABIS);
        } else {
            // Before API 21, only the primary and secondary ABI fields exist, so the list always
            // has two entries.
            return Arrays.asList(Build.CPU_ABI, Build.CPU_ABI2);
        }
    }

    /**
     * Returns cached cell data if it is younger than ten seconds; otherwise re-reads operator and
     * location.
     */
    public static CellInfo getCellInfo() {
        if (!isCellExpired()) {
            return sCellInfo;
        }

        Application context = ApplicationUtil.getApplication();
        if (context == null) {
            // The null results here are not cached, so the next call checks again.
            return null;
        }

        if (Build.VERSION.SDK_INT >= 23
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return null;
        }

        CellInfo cellInfo = new CellInfo();
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephonyManager.getNetworkOperator();
        // The operator string is MCC followed by MNC, for example "46001" gives mcc "460" and mnc
        // "01". Strings shorter than four characters are skipped.
        if (operator != null && operator.length() >= 4) {
            cellInfo.mcc = operator.substring(0, 3);
            cellInfo.mnc = operator.substring(3);
        }

        CellLocation cell = telephonyManager.getCellLocation();
        if (cell instanceof GsmCellLocation) {
            cellInfo.cid = ((GsmCellLocation) cell).getCid();
            cellInfo.lac = ((GsmCellLocation) cell).getLac();
        } else if (cell instanceof CdmaCellLocation) {
            // For CDMA, the base station ID and network ID are stored in the cid and lac fields.
            // Other or null locations leave both at CellInfo's defaults.
            cellInfo.cid = ((CdmaCellLocation) cell).getBaseStationId();
            cellInfo.lac = ((CdmaCellLocation) cell).getNetworkId();
        }

        sCellInfo = cellInfo;
        // Starts the ten-second window that isCellExpired measures.
        sCellLastTime = SystemClock.elapsedRealtime();
        return sCellInfo;
    }

    /**
     * Expired when nothing has been fetched yet, or when 10000 ms or more have passed since the
     * last fetch.
     */
    private static boolean isCellExpired() {
        return sCellLastTime == 0 || SystemClock.elapsedRealtime() - sCellLastTime >= 10000;
    }

}
