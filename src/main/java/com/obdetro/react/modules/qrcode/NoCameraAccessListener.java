package com.obdetro.react.modules.qrcode;

/**
 * Callback raised when the camera preview cannot open.
 */
public interface NoCameraAccessListener {
    /**
     * This method is called when the camera cannot be accessed
     */
    void onNoCameraAccess();
}
