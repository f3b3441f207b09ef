// Stand-in for the Belritra barcode SDK's engine: one per process, it would open the camera and
// decode its frames. This plain stand-in holds the settings and listeners it is given, checks the
// app key with BelritraLicense when scanning starts and, the key being refused, reports that to
// the scan state callback, opens no camera and decodes no frame.
package com.belritra.barcodepicker.internal;

import android.content.Context;
import android.graphics.RectF;
import android.hardware.Camera;

import com.belritra.barcodepicker.BelritraLicense;
import com.belritra.barcodepicker.OnScanListener;
import com.belritra.barcodepicker.ScanSettings;
import com.belritra.base.camera.SbCameraListener;
import com.belritra.base.camera.SbIVideoPreview;
import com.belritra.base.system.SbSystemUtils;
import com.zenberix.scanditsdk.interfaces.BelritraSDK;
import com.zenberix.scanditsdk.interfaces.CaptureListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EngineThread {
    private static EngineThread sInstance;

    private EngineSetupParams mParams;
    private ScanSettings mSettings = ScanSettings.create();
    private final List<SbCameraListener> mCameraListeners = new ArrayList<>();
    private final List<OnScanListener> mScanListeners = new ArrayList<>();
    private final List<BarcodePickerInternal.ProcessFrameListenerWrapper> mProcessingListeners = new ArrayList<>();
    private final Map<String, Object> mOptions = new HashMap<>();
    private CaptureListener mCaptureListener;
    private ScanStateUpdateCallback mStateCallback;
    private SbIVideoPreview mPreview;
    private int mCameraFacing = Camera.CameraInfo.CAMERA_FACING_BACK;
    private boolean mScanning;

    public static synchronized EngineThread getInstance() {
        if (sInstance == null) {
            sInstance = new EngineThread();
        }
        return sInstance;
    }

    public synchronized void initializeAsync(EngineSetupParams params) {
        mParams = params;
        mSettings = params.scanSettings;
    }

    public synchronized void startScanningAsync(boolean paused, Runnable done) {
        // The key is refused (see BelritraLicense), so the camera stays closed.
        mScanning = false;
        if (mStateCallback != null) {
            mStateCallback.onError(BelritraLicense.check(mParams == null ? null : mParams.appKey));
        }
        run(done);
    }

    public synchronized boolean isScanning() {
        return mScanning;
    }

    public void pauseScanningAsync(Runnable done) {
        run(done);
    }

    public void resumeScanningAsync(Runnable done) {
        run(done);
    }

    public void resetAsync() {
    }

    /** No camera is ever open, so there is nothing to wait for. */
    public void blockUntilCameraClosed(Runnable done) {
        synchronized (this) {
            mScanning = false;
        }
        run(done);
    }

    /** Frames given by the caller are dropped: without a licence the engine decodes nothing. */
    public void processImageAsync(byte[] frame, int width, int height) {
    }

    public synchronized void applyScanSettingsAsync(ScanSettings settings, Runnable done) {
        mSettings = settings;
        run(done);
    }

    public synchronized void addCameraListenerAsync(SbCameraListener listener) {
        if (!mCameraListeners.contains(listener)) {
            mCameraListeners.add(listener);
        }
    }

    public synchronized void addOnScanListenerAsync(OnScanListener listener) {
        if (!mScanListeners.contains(listener)) {
            mScanListeners.add(listener);
        }
    }

    public synchronized void removeOnScanListenerAsync(OnScanListener listener) {
        mScanListeners.remove(listener);
    }

    public synchronized void addProcessingListenerAsync(BarcodePickerInternal.ProcessFrameListenerWrapper listener) {
        if (!mProcessingListeners.contains(listener)) {
            mProcessingListeners.add(listener);
        }
    }

    public synchronized void removeProcessingListenerAsync(BarcodePickerInternal.ProcessFrameListenerWrapper listener) {
        mProcessingListeners.remove(listener);
    }

    public synchronized void setCaptureListenerAsync(CaptureListener listener) {
        mCaptureListener = listener;
    }

    public synchronized void setScanStateUpdateCallbackAsync(ScanStateUpdateCallback callback) {
        mStateCallback = callback;
    }

    public synchronized void setPreviewSurfaceAsync(SbIVideoPreview preview) {
        mPreview = preview;
    }

    public void setPreviewRotationAsync(Context context) {
        set("previewRotation", SbSystemUtils.getDisplayRotation(context));
    }

    /** True when the device has a camera with that facing (Camera.CameraInfo.CAMERA_FACING_*). */
    public boolean supportsCameraFacing(int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return true;
            }
        }
        return false;
    }

    public synchronized boolean setCameraFacingDirectionAsync(int facing) {
        if (!supportsCameraFacing(facing)) {
            return false;
        }
        mCameraFacing = facing;
        return true;
    }

    public synchronized int getCameraFacingDirection() {
        return mCameraFacing;
    }

    public void setSymbologyEnabledAsync(BelritraSDK.Symbology symbology, boolean enabled) {
        set("symbology." + symbology.name(), enabled);
    }

    public void setMsiPlesseyChecksumTypeAsync(int checksumType) {
        set("msiPlesseyChecksum", checksumType);
    }

    public void setInverseRecognitionEnabledAsync(boolean enabled) {
        set("inverseRecognition", enabled);
    }

    public void setMicroDataMatrixEnabledAsync(boolean enabled) {
        set("microDataMatrix", enabled);
    }

    public void setForce2DRecognitionEnabledAsync(boolean enabled) {
        set("force2dRecognition", enabled);
    }

    public void setRestrictActiveScanningAreaAsync(boolean restrict) {
        set("restrictActiveScanningArea", restrict);
    }

    public void switchTorchOnAsync(boolean on) {
        set("torch", on);
    }

    public void setScanningHotSpotAsync(float x, float y) {
        synchronized (this) {
            mSettings.setScanningHotSpot(x, y);
        }
    }

    public void setScanningHotSpotHeightAsync(float fraction) {
        set("scanningHotSpotHeight", fraction);
    }

    public void setWorkingRangeAsync(BelritraSDK.WorkingRange range) {
        set("workingRange", range);
    }

    public void setRelativeZoomAsync(float zoom) {
        synchronized (this) {
            mSettings.setRelativeZoom(zoom);
        }
    }

    public void setAbsoluteZoomAsync(int zoom) {
        set("absoluteZoom", zoom);
    }

    public void setActiveScanningAreaAsync(int orientation, RectF area) {
        synchronized (this) {
            mSettings.setActiveScanningArea(orientation, area);
        }
    }

    public void setMaxNumberOfCodesPerFrameAsync(int codes) {
        set("maxNumberOfCodesPerFrame", codes);
    }

    public void setDeviceNameAsync(String name) {
        set("deviceName", name);
    }

    public void setBlurryRecognitionEnabledAsync(boolean enabled) {
        set("blurryRecognition", enabled);
    }

    public void setSharpRecognitionEnabledAsync(boolean enabled) {
        set("sharpRecognition", enabled);
    }

    public void setCheckDefaultLocationAsync(boolean enabled) {
        set("checkDefaultLocation", enabled);
    }

    public void setAutoFocusEnabledAsync(boolean enabled) {
        set("autofocus", enabled);
    }

    public void setResolutionModeAsync(int mode) {
        set("resolutionMode", mode);
    }

    public void setGlareCompensationEnabledAsync(boolean enabled) {
        set("glareCompensation", enabled);
    }

    private synchronized void set(String name, Object value) {
        mOptions.put(name, value);
    }

    private static void run(Runnable done) {
        if (done != null) {
            done.run();
        }
    }
}
