// Stand-in for the Belritra barcode SDK's legacy settings holder used by
// com.zenberix.scanditsdk.BelritraView: wraps a ScanSettings with the working range and named
// integer properties (none set unless the SDK's caller sets them; unset ones read 0).
package com.zenberix.scanditsdk;

import com.belritra.barcodepicker.ScanSettings;
import com.zenberix.scanditsdk.interfaces.BelritraSDK;

import java.util.HashMap;
import java.util.Map;

public class ScanSettingsConfig {
    private final ScanSettings mScanSettings = ScanSettings.create();
    private final Map<String, Integer> mProperties = new HashMap<>();
    private BelritraSDK.WorkingRange mWorkingRange = BelritraSDK.WorkingRange.STANDARD_RANGE;

    public static ScanSettingsConfig createDefault() {
        return new ScanSettingsConfig();
    }

    public void setWorkingRange(BelritraSDK.WorkingRange workingRange) {
        mWorkingRange = workingRange;
    }

    public void setCameraFacingPreference(int facing) {
        mScanSettings.setCameraFacingPreference(facing);
    }

    public ScanSettings getScanSettings() {
        return mScanSettings;
    }

    public int getProperty(String name) {
        Integer value = mProperties.get(name);
        return value == null ? 0 : value;
    }
}
