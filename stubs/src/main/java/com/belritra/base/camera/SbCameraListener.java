// Stand-in for the Belritra barcode SDK's camera listener: told when the engine's camera opens,
// closes or fails.
package com.belritra.base.camera;

public interface SbCameraListener {
    void didInitializeCamera(SbICamera camera, SbICamera.CameraFacing facing, int width, int height);

    void didCloseCamera(SbICamera camera);

    void didFail(String error);
}
