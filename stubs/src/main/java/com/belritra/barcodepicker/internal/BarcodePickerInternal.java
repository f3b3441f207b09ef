// Stand-in for the Belritra barcode SDK's picker internals behind BarcodePicker: holds the engine,
// overlay, error indicator, settings and listeners. Engine errors (the refused licence) are shown
// as text on the error indicator; a refused camera is passed to the indicator's setText(String).
package com.belritra.barcodepicker.internal;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.belritra.barcodepicker.BelritraLicense;
import com.belritra.barcodepicker.OnScanListener;
import com.belritra.barcodepicker.ProcessFrameListener;
import com.belritra.barcodepicker.ScanSession;
import com.belritra.barcodepicker.ScanSettings;
import com.belritra.barcodepicker.internal.gui.ErrorIndicator;
import com.belritra.barcodepicker.internal.gui.ScanOverlayImpl;
import com.belritra.base.camera.profiles.DeviceProfile;
import com.belritra.recognition.ContextStatusException;

import java.lang.ref.WeakReference;

public class BarcodePickerInternal implements ScanStateUpdateCallback {

    /** Wraps a frame listener for the engine; two wrappers of one listener are equal. */
    public static class ProcessFrameListenerWrapper {
        private final ProcessFrameListener mListener;

        private ProcessFrameListenerWrapper(ProcessFrameListener listener) {
            mListener = listener;
        }

        public static ProcessFrameListenerWrapper create(ProcessFrameListener listener) {
            return new ProcessFrameListenerWrapper(listener);
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof ProcessFrameListenerWrapper && ((ProcessFrameListenerWrapper) o).mListener == mListener;
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(mListener);
        }
    }

    private final ViewGroup mHost;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final EngineThread mEngine;
    private final ScanOverlayImpl mOverlay;
    private ErrorIndicator mErrorIndicator;
    private ScanSettings mSettings = ScanSettings.create();
    private OnScanListener mOnScanListener;
    private Object mMixFrameListener;
    private String mMixFramePath;

    public BarcodePickerInternal(ViewGroup host) {
        Context context = host.getContext();
        mHost = host;
        mEngine = EngineThread.getInstance();
        DeviceProfile profile = DeviceProfile.create(context, Build.MODEL);
        mOverlay = new ScanOverlayImpl(context, mEngine, profile, false, mSettings);
        mErrorIndicator = new ErrorIndicator(context);
        mErrorIndicator.setVisibility(View.INVISIBLE);
    }

    public ScanOverlayImpl getOverlayView() {
        return mOverlay;
    }

    public void applyScanSettings(ScanSettings settings) {
        mSettings = settings.clone();
        mEngine.applyScanSettingsAsync(mSettings.clone(), null);
    }

    public void setOnScanListener(OnScanListener listener) {
        mOnScanListener = listener;
    }

    public void setMixProcessFrameListener(Object listener, String path) {
        mMixFrameListener = listener;
        mMixFramePath = path;
    }

    public void switchTorchOn(boolean on) {
        mEngine.switchTorchOnAsync(on);
    }

    public void startScanning() {
        Context context = mHost.getContext();
        EngineSetupParams params = new EngineSetupParams();
        params.appKey = BelritraLicense.getAppKey();
        params.packageName = context.getPackageName();
        params.scanSettings = mSettings.clone();
        params.workingDirectory = context.getFilesDir();
        params.context = new WeakReference<>(context);
        mEngine.initializeAsync(params);
        mEngine.setScanStateUpdateCallbackAsync(this);
        if (mOnScanListener != null) {
            mEngine.addOnScanListenerAsync(mOnScanListener);
        }
        mEngine.startScanningAsync(false, null);
    }

    public void stopScanning() {
        mEngine.setScanStateUpdateCallbackAsync(null);
        if (mOnScanListener != null) {
            mEngine.removeOnScanListenerAsync(mOnScanListener);
        }
        mEngine.blockUntilCameraClosed(null);
    }

    public void pauseScanning() {
        mEngine.pauseScanningAsync(null);
    }

    private ErrorIndicator showErrorIndicator() {
        ErrorIndicator indicator = mErrorIndicator;
        if (indicator.getParent() == null) {
            mHost.addView(indicator, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
        mOverlay.setVisibility(View.INVISIBLE);
        indicator.setVisibility(View.VISIBLE);
        return indicator;
    }

    @Override
    public void onFrameCompleted(ScanSession session) {
    }

    @Override
    public void onError(final ContextStatusException exception) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                showErrorIndicator().setText(exception);
            }
        });
    }

    @Override
    public void onScanStateChanged(int newScanState) {
        mOverlay.setViewFinderActive(newScanState == 1 || newScanState == 4);
    }

    @Override
    public void onOrientationChange() {
    }

    @Override
    public void onNoCameraAccess() {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                showErrorIndicator().setText("The device failed to give access to the camera.");
            }
        });
    }
}
