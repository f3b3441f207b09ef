/*
 * Scans BLE advertisements, keeps the iBeacons whose UUID is in the added set, and collects them
 * for each report interval. The scan callback fills seen, and the reporter runnable on the main
 * looper empties it into a "beaconScanResult" event every interval, then reposts itself. start
 * begins both and stop ends both. Failures reach JS with the BeaconError ordinal as their type.
 */
package com.obdetro.react.modules.roughlocation;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.modules.roughlocation.bean.BeaconError;
import com.obdetro.react.utils.ReactEventSender;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Scans for iBeacons whose UUID was added, and reports those seen to JS every report interval
 * (seconds) as "beaconScanResult"; a scan that can't start is reported as "beaconScanFail".
 */
@SuppressLint("MissingPermission")
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BeaconManager {
    private static final int APPLE_ID = 0x004C;
    private final ReactApplicationContext context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Set<String> uuids = new HashSet<>();
    /**
     * Keyed by uuid:major:minor. LinkedHashMap keeps first-seen order, and a beacon seen again
     * within one interval replaces its entry, so only its last rssi is reported.
     */
    private final Map<String, WritableMap> seen = new LinkedHashMap<>();
    /**
     * Seconds; 10 until changed by updateReportTimeInterval.
     */
    private int reportInterval = 10;
    private boolean scanning;

    private final ScanCallback callback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            ScanRecord record = result.getScanRecord();
            byte[] data = record == null ? null : record.getManufacturerSpecificData(APPLE_ID);
            // iBeacon: 0x02 0x15, UUID (16 bytes), major (2), minor (2), measured power (1)
            if (data == null || data.length < 23 || data[0] != 0x02 || data[1] != 0x15) {
                return;
            }
            StringBuilder uuid = new StringBuilder();
            for (int i = 2; i < 18; i++) {
                uuid.append(String.format(Locale.US, "%02X", data[i] & 0xff));
                // Dashes after bytes 5, 7, 9 and 11 split the 16 bytes as 4-2-2-2-6, giving
                // uppercase hex groups of 8, 4, 4, 4 and 12 digits.
                if (i == 5 || i == 7 || i == 9 || i == 11) {
                    uuid.append('-');
                }
            }
            String id = uuid.toString();
            // Matched exactly against the stored set; addUUIDs upper-cases what it stores, but
            // stored values must use this same dashed form.
            if (!uuids.contains(id)) {
                return;
            }
            WritableMap beacon = Arguments.createMap();
            beacon.putString("uuid", id);
            // Big-endian: bytes 0x01 and 0x02 give 258.
            beacon.putInt("major", ((data[18] & 0xff) << 8) | (data[19] & 0xff));
            beacon.putInt("minor", ((data[20] & 0xff) << 8) | (data[21] & 0xff));
            beacon.putInt("rssi", result.getRssi());
            synchronized (seen) {
                seen.put(id + ":" + beacon.getInt("major") + ":" + beacon.getInt("minor"), beacon);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            // A failed scan clears scanning, so a later start calls startScan again.
            scanning = false;
            fail(BeaconError.RNXBeaconErrorTypeUnknown, "scan failed: " + errorCode);
        }
    };

    private final Runnable reporter = new Runnable() {
        @Override
        public void run() {
            WritableArray beacons = Arguments.createArray();
            synchronized (seen) {
                for (WritableMap beacon : seen.values()) {
                    beacons.pushMap(beacon);
                }
                // Cleared after copying, so each report holds only the beacons seen since the last
                // one; an empty interval still sends an empty array.
                seen.clear();
            }
            WritableMap params = Arguments.createMap();
            params.putArray("beacons", beacons);
            send("beaconScanResult", params);
            // reportInterval is read each time, so a new interval applies from the next report
            // onward.
            handler.postDelayed(this, reportInterval * 1000L);
        }
    };

    public BeaconManager(ReactApplicationContext context) {
        this.context = context;
    }

    public synchronized void start() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        // No adapter, a disabled adapter or no LE scanner are all reported as BluetoothOff.
        if (scanner == null) {
            fail(BeaconError.RNXBeaconErrorTypeBluetoothOff, "bluetooth is off");
            return;
        }
        // Calling start while already scanning does nothing; the first report comes one full
        // interval after the scan starts.
        if (!scanning) {
            scanner.startScan(callback);
            scanning = true;
            // Removing the reporter first keeps only one reporter chain posted.
            handler.removeCallbacks(reporter);
            handler.postDelayed(reporter, reportInterval * 1000L);
        }
    }

    public synchronized void stop() {
        if (scanning) {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter != null && adapter.getBluetoothLeScanner() != null) {
                adapter.getBluetoothLeScanner().stopScan(callback);
            }
            scanning = false;
        }
        // The reporter is removed even when no scan was running.
        handler.removeCallbacks(reporter);
    }

    public void destroy() {
        stop();
    }

    public synchronized void addUUIDs(ReadableArray configRaws) {
        for (int i = 0; i < configRaws.size(); i++) {
            // Each entry may be a map with a "uuid" key or a bare string; null UUIDs are skipped.
            String uuid = configRaws.getType(i) == ReadableType.Map
                    ? configRaws.getMap(i).getString("uuid") : configRaws.getString(i);
            if (uuid != null) {
                uuids.add(uuid.toUpperCase(Locale.US));
            }
        }
    }

    public synchronized void resetUUIDs(ReadableArray configRaws) {
        // Replaces the set rather than adding to it.
        uuids.clear();
        addUUIDs(configRaws);
    }

    public synchronized void updateReportTimeInterval(int updateTimeInterval) {
        // Zero or negative values are ignored and the current interval is kept.
        if (updateTimeInterval > 0) {
            reportInterval = updateTimeInterval;
        }
    }

    public synchronized boolean isScanning() {
        return scanning;
    }

    private void fail(BeaconError error, String description) {
        WritableMap params = Arguments.createMap();
        // The ordinal is sent, so reordering BeaconError changes the numbers JS receives.
        params.putInt("type", error.ordinal());
        params.putString("description", description);
        send("beaconScanFail", params);
    }

    private void send(String event, WritableMap params) {
        // Sent through ReactEventSender under the project id that ReactHostManager gives for this
        // context.
        ReactEventSender.sendEvent(context, ReactHostManager.getInstance().getProjectId(context), event, params);
    }
}
