// Stand-in for the Belritra barcode SDK's ScanStateUpdateCallback: how the engine reports frames,
// errors, state and camera access to its view.
package com.belritra.barcodepicker.internal;

import com.belritra.barcodepicker.ScanSession;
import com.belritra.recognition.ContextStatusException;

public interface ScanStateUpdateCallback {
    void onFrameCompleted(ScanSession session);

    void onError(ContextStatusException exception);

    void onScanStateChanged(int newScanState);

    void onOrientationChange();

    void onNoCameraAccess();
}
