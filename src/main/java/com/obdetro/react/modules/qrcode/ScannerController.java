/*
 * Contract for a scanner view: commands to start, pause and stop scanning, plus setters for camera
 * type, torch, zoom, scan area, translation and a success-frame file name.
 */
package com.obdetro.react.modules.qrcode;

public interface ScannerController {
    void startScanning();

    void setTranslation(double translationXInPx, double translationYInPx);
    void setScanArea(double percentX, double percentY, double percentWidth, double percentHeight);

    void stopScanning();
    void pauseScanning();

    void setCameraType(String type);
    void setSaveSuccessFrame(String fileName);
    void setShowScanArea(boolean showScanArea);
    void setTorchMode(String mode);
    void setZoomScaled(double scaled);
}
