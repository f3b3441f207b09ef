// Stand-in for the Belritra barcode SDK's EngineSetupParams: what the engine is started with.
package com.belritra.barcodepicker.internal;

import android.content.Context;

import com.belritra.barcodepicker.ScanSettings;
import com.belritra.base.camera.profiles.DeviceProfile;

import java.io.File;
import java.lang.ref.WeakReference;

public class EngineSetupParams {
    public String appKey;
    public String packageName;
    public ScanSettings scanSettings;
    public File workingDirectory;
    public DeviceProfile deviceProfile;
    public String deviceId;
    public boolean isLegacy;
    public WeakReference<Context> context;
}
