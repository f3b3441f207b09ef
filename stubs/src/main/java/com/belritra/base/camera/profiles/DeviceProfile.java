// Stand-in for the Belritra barcode SDK's device profile: the per-model camera quirks. The
// stand-in knows no quirks, so it keeps the model and the preview flags and changes no setting.
package com.belritra.base.camera.profiles;

import android.content.Context;

import com.belritra.barcodepicker.ScanSettings;

public class DeviceProfile {
    public static boolean FORCE_TEXTURE_VIEW = false;
    public static boolean FORCE_SURFACE_VIEW = false;

    private final String mModel;

    private DeviceProfile(String model) {
        mModel = model;
    }

    public static DeviceProfile create(Context context, String model) {
        return new DeviceProfile(model);
    }

    public void adjustSettings(ScanSettings settings) {
    }
}
