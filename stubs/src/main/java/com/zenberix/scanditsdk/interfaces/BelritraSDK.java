// Stand-in for the Belritra barcode SDK's legacy picker interface, implemented by
// com.zenberix.scanditsdk.BelritraView: the symbologies, the working range and the picker calls.
package com.zenberix.scanditsdk.interfaces;

import android.graphics.RectF;

import com.zenberix.scanditsdk.ScanSettingsConfig;

/**
 * Only declares the picker contract: its lifecycle (start, pause, resume, stop, reset),
 * per-symbology switches, camera facing, zoom, hot spot and preview-image calls, and listener
 * registration; any behaviour, including call order, rests with the implementing class. setZoom is
 * overloaded, so a float percent and an int absolute zoom reach different methods.
 */
public interface BelritraSDK {

    enum Symbology {
        EAN13, UPC12, UPCE, CODE39, PDF417, MICRO_PDF417, DATAMATRIX, QR, ITF, CODE11, CODE128, CODE25,
        CODE93, MSI_PLESSEY, GS1_DATABAR, GS1_DATABAR_EXPANDED, GS1_DATABAR_LIMITED, CODABAR, EAN8, AZTEC,
        MAXICODE, TWO_DIGIT_ADD_ON, FIVE_DIGIT_ADD_ON, KIX, RM4SCC
    }

    enum WorkingRange {
        STANDARD_RANGE
    }

    void addScanListener(ScanListener listener);
    void processImage(byte[] frame, int width, int height);
    OverlayView getOverlayView();
    void setCaptureListener(CaptureListener listener);
    boolean isScanning();
    void applySettings(ScanSettingsConfig scanSettingsConfig);
    void startScanning();
    void addFrameListener(FrameListener listener);
    void stopScanning();
    void pauseScanning();
    void resumeScanning();
    void resetScanning();
    void setDeviceName(String deviceName);
    void set1DScanningEnabled(boolean enabled);
    void set2DScanningEnabled(boolean enabled);
    void setEan13AndUpc12Enabled(boolean enabled);
    void setEan8Enabled(boolean value);
    void setUpceEnabled(boolean value);
    void setCode39Enabled(boolean value);
    void setCode93Enabled(boolean value);
    void setCode11Enabled(boolean value);
    void setCode128Enabled(boolean value);
    void setCode25Enabled(boolean value);
    void setItfEnabled(boolean value);
    void setQrEnabled(boolean value);
    void setDataMatrixEnabled(boolean value);
    void setPdf417Enabled(boolean value);
    void setMicroPdf417Enabled(boolean value);
    void setMsiPlesseyEnabled(boolean value);
    void setMsiPlesseyChecksumType(int checksumType);
    void setGS1DataBarEnabled(boolean value);
    void setGS1DataBarExpandedEnabled(boolean value);
    void setGS1DataBarLimitedEnabled(boolean value);
    void setCodabarEnabled(boolean value);
    void setAztecEnabled(boolean value);
    void setMaxiCodeEnabled(boolean value);
    void setTwoDigitAddOnEnabled(boolean value);
    void setFiveDigitAddOnEnabled(boolean value);
    void setInverseRecognitionEnabled(boolean value);
    void setMicroDataMatrixEnabled(boolean enabled);
    void setForce2DRecognitionEnabled(boolean enabled);
    void setRestrictActiveScanningArea(boolean restrict);
    void setTorchEnabled(boolean enabled);
    boolean supportsCameraFacing(int cameraFacing);
    boolean setCameraFacingDirection(int cameraFacing);
    boolean toggleCameraFacingDirection();
    int getCameraFacingDirection();
    void setScanningHotSpot(float x, float y);
    void setScanningHotSpotHeight(float fraction);
    void setWorkingRange(BelritraSDK.WorkingRange workingRange);
    void setZoom(float percent);
    void setActiveScanningArea(int cameraFacing, RectF rect);
    void setZoom(int absoluteZoom);
    void setMaxNumCodesPerFrame(int codes);
    void useFullScreenPreview();
    byte[] getMostRecentCameraPreviewImage();
    byte[] getCameraPreviewImageOfFirstBarcodeRecognition();
    int getCameraPreviewImageWidth();
    int getCameraPreviewImageHeight();
    void applyOption(String name, Object option);
    Object getOption(String name);
}
