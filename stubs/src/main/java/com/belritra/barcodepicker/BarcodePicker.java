// Stand-in for the Belritra barcode SDK's BarcodePicker: the scanner view. It shows the scan
// overlay and passes settings and listeners to the engine through BarcodePickerInternal. Scanning
// starts with the licence check: the app key set on BelritraLicense is refused, the picker shows
// that on its error indicator and no code is ever decoded or reported to the listeners.
// setMixProcessFrameListener takes the project's frame listener as an Object, since that type
// lives in the app, not in this SDK; the listener is held and never called.
package com.belritra.barcodepicker;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.belritra.barcodepicker.internal.BarcodePickerInternal;
import com.belritra.barcodepicker.internal.gui.ScanOverlayImpl;

public class BarcodePicker extends RelativeLayout {
    private final BarcodePickerInternal picker;

    public BarcodePicker(Context context) {
        super(context);
        picker = new BarcodePickerInternal(this);
        addView(picker.getOverlayView(), new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setBackgroundColor(0xff000000);
    }

    public ScanOverlayImpl getOverlayView() {
        return picker.getOverlayView();
    }

    public void applyScanSettings(ScanSettings settings) {
        picker.applyScanSettings(settings);
    }

    public void setOnScanListener(OnScanListener listener) {
        picker.setOnScanListener(listener);
    }

    public void setMixProcessFrameListener(Object listener) {
        picker.setMixProcessFrameListener(listener, null);
    }

    public void setMixProcessFrameListener(Object listener, String savePath) {
        picker.setMixProcessFrameListener(listener, savePath);
    }

    public void switchTorchOn(boolean on) {
        picker.switchTorchOn(on);
    }

    public void startScanning() {
        picker.startScanning();
    }

    public void stopScanning() {
        picker.stopScanning();
    }

    public void pauseScanning() {
        picker.pauseScanning();
    }
}
