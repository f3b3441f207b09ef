/*
 * Wraps the legacy android.hardware.Camera lifecycle for one device. open chooses a camera index,
 * sets the preview size, display orientation and frame callback, then reports a screen-fitted view
 * size through CameraOpenListener. startPreview binds a SurfaceTexture and starts frames, and
 * release detaches the callback and frees the device. The three are synchronized on the instance
 * so they cannot interleave. startPreview does nothing until open has set camera, and after
 * release it does nothing again until the next open.
 */
package com.obdetro.react.modules.facepp.camera;

import android.content.Context;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.widget.Toast;

import com.evsafen.sdk.utils.ApplicationUtil;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.standardwormpex.safe.ToastUtils;

import java.io.IOException;

public class CameraManager {
    private static final String  TAG = "CameraManager";

    private Context context;

    private Camera.PreviewCallback previewCallback;

    private Camera               camera;

    private CameraOpenListener   listener;
    private Camera.Size          previewSize;

    private boolean              frontFacing;
    private int                  displayRotation;

    int                          previewWidth;
    int                          previewHeight;

    public interface CameraOpenListener {
        void onCameraOpened(CameraManager manager, int width, int height);
    }

    public CameraManager(Context context, Camera.PreviewCallback previewCallback,
                         CameraOpenListener listener, int previewWidth, int previewHeight) {
        this.context = context;
        this.previewCallback = previewCallback;
        this.listener = listener;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
    }

    /**
     * 打开相机
     * 
     * @param frontFacing
     *            前置相机标志
     */
    public synchronized void open(boolean frontFacing) {
        Logger.debug(TAG, "openCamera is Front:" + frontFacing);

        // Index 1 is used only when front is requested and there is more than one camera. With a
        // single camera, index 0 opens even for a front request, yet frontFacing still records the
        // requested flag.
        int cameraId = 0;
        int numCameras = Camera.getNumberOfCameras();

        if (numCameras > 1) {
            cameraId = frontFacing ? 1 : 0;
        }

        if (numCameras <= 0) {
            Logger.warn(TAG, "No available cameras can use, can't open camera!");
            ToastUtils.show(Toast.makeText(ApplicationUtil.getContext(),
                "无可用相机", Toast.LENGTH_LONG));
        } else {
            this.frontFacing = frontFacing;

            // If Camera.open throws, the user sees a toast and the log gets the error. The
            // configuration block below is skipped when camera is still null.
            try {
                this.camera = Camera.open(cameraId);
            } catch (Exception e) {
                ToastUtils.show(Toast.makeText(ApplicationUtil.getContext(),
                    "相机异常，请重试", Toast.LENGTH_LONG));
                Logger.warn(TAG, "camera open error:" + e.toString());
            }
            if (camera != null) {
                Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
                Camera.getCameraInfo(cameraId, cameraInfo);

                Camera.Parameters params = this.camera.getParameters();
                // Non-positive requested dimensions fall back to a 640x480 target, so previewWidth
                // 0 and previewHeight 0 aim for 640x480.
                this.previewSize = CameraUtils.getOptimalPreviewSize(this.camera.getParameters(),
                    previewWidth > 0 ? previewWidth : 640, previewHeight > 0 ? previewHeight : 480);
                Logger.debug(TAG, "获取到最佳预览尺寸: " + previewSize.height + " x " + previewSize.width);
                params.setPreviewSize(previewSize.width, previewSize.height);
                // The same rotation is stored for getDisplayOrientation callers, so frame
                // consumers can match what the screen shows.
                this.displayRotation = CameraUtils.getDisplayOrientation(this.context, cameraId);
                this.camera.setDisplayOrientation(displayRotation);
                this.camera.setParameters(params);
                this.camera.setPreviewCallback(previewCallback);

                // This uses the preview size set just above, so it must run after setParameters.
                Point point = CameraUtils.getScreenPreviewSize(this.context, this.camera);

                if (listener != null) {
                    // The listener runs on whatever thread called open. CameraPreview reposts it
                    // to the main thread.
                    listener.onCameraOpened(this, point.x, point.y);
                }
            }
        }
    }

    /**
     * If binding the texture fails, the method returns without starting the preview.
     */
    public synchronized void startPreview(SurfaceTexture surfaceTexture) {
        if (this.camera != null) {
            try {
                this.camera.setPreviewTexture(surfaceTexture);
            } catch (IOException e) {
                Logger.error(TAG, e.getMessage());
                return;
            }
            this.camera.startPreview();
        }
    }

    /**
     * 释放相机
     */
    public synchronized void release() {
        if (this.camera != null) {
            // The callback is cleared before stopping, so no frames reach previewCallback while
            // the device is being released.
            this.camera.setPreviewCallback(null);
            this.camera.stopPreview();
            this.camera.release();
            this.camera = null;
        }
    }

    public Camera.Size getPreviewSize() {
        return previewSize;
    }

    public boolean isFrontFacing() {
        return frontFacing;
    }

    public int getDisplayRotation() {
        return displayRotation;
    }
}
