// Stand-in for the Belritra barcode SDK's ScanSettings: which symbologies are on, the camera, zoom,
// hot spot and active areas, held for the engine.
package com.belritra.barcodepicker;

import android.graphics.PointF;
import android.graphics.RectF;
import android.util.SparseArray;

import com.belritra.recognition.BarcodeScannerSettings;
import com.belritra.recognition.SymbologySettings;

import java.util.HashSet;
import java.util.Set;

public class ScanSettings {
    private final Set<Integer> mEnabled = new HashSet<>();
    private final SparseArray<SymbologySettings> mSymbologySettings = new SparseArray<>();
    private int mCameraFacingPreference;
    private float mRelativeZoom;
    private PointF mHotSpot = new PointF(0.5f, 0.5f);
    private final RectF[] mActiveAreas = {new RectF(0f, 0f, 1f, 1f), new RectF(0f, 0f, 1f, 1f)};
    private ScanAreaSettings mAreaSettingsPortrait;
    private ScanAreaSettings mAreaSettingsLandscape;
    private final BarcodeScannerSettings mScannerSettings = new BarcodeScannerSettings();

    public static ScanSettings create() {
        return new ScanSettings();
    }

    public void setSymbologyEnabled(int symbology, boolean enabled) {
        if (enabled) {
            mEnabled.add(symbology);
        } else {
            mEnabled.remove(symbology);
        }
    }

    public SymbologySettings getSymbologySettings(int symbology) {
        SymbologySettings settings = mSymbologySettings.get(symbology);
        if (settings == null) {
            settings = new SymbologySettings(symbology);
            mSymbologySettings.put(symbology, settings);
        }
        return settings;
    }

    public void setCameraFacingPreference(int facing) {
        mCameraFacingPreference = facing;
    }

    public void setRelativeZoom(float zoom) {
        mRelativeZoom = zoom;
    }

    public void setScanningHotSpot(float x, float y) {
        mHotSpot = new PointF(x, y);
    }

    public PointF getScanningHotSpot() {
        return new PointF(mHotSpot.x, mHotSpot.y);
    }

    /** orientation 0 is landscape, 1 portrait. */
    public void setActiveScanningArea(int orientation, RectF area) {
        mActiveAreas[orientation] = new RectF(area);
    }

    public RectF getActiveScanningArea(int orientation) {
        return new RectF(mActiveAreas[orientation]);
    }

    public ScanAreaSettings getAreaSettingsPortrait() {
        return mAreaSettingsPortrait;
    }

    public ScanAreaSettings getAreaSettingsLandscape() {
        return mAreaSettingsLandscape;
    }

    public BarcodeScannerSettings getBarcodeScannerSettings() {
        return mScannerSettings;
    }

    @Override
    public ScanSettings clone() {
        ScanSettings other = new ScanSettings();
        other.mEnabled.addAll(mEnabled);
        for (int i = 0; i < mSymbologySettings.size(); i++) {
            other.mSymbologySettings.put(mSymbologySettings.keyAt(i), mSymbologySettings.valueAt(i));
        }
        other.mCameraFacingPreference = mCameraFacingPreference;
        other.mRelativeZoom = mRelativeZoom;
        other.mHotSpot = getScanningHotSpot();
        other.mActiveAreas[0] = getActiveScanningArea(0);
        other.mActiveAreas[1] = getActiveScanningArea(1);
        other.mAreaSettingsPortrait = mAreaSettingsPortrait;
        other.mAreaSettingsLandscape = mAreaSettingsLandscape;
        return other;
    }
}
