/*
 * Connects the camera, the Megface tracker and a per-start FaceTrackSession. A start builds the
 * session, configures the preview view, starts or rebinds a static tracker shared by every
 * instance, then opens the camera with this object as the preview callback. Each preview frame is
 * throttled by interval, copied and fed to the tracker, whose onDetect results go to
 * session.handleFaces while tracking is true. Stopping releases only the camera; the tracker keeps
 * running and is reused by the next start.
 */
package com.obdetro.react.modules.facepp;

import android.content.Context;
import android.hardware.Camera;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.util.Log;

import com.obdetro.react.modules.facepp.camera.CameraManager;
import com.obdetro.react.modules.facepp.camera.CameraPreview;
import com.obdetro.react.modules.facepp.camera.FacePreviewView;
import com.evsafen.sdk.utils.Logger;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import megvii.megfaceandroid.MegfaceAttribute;
import megvii.megfaceandroid.MegfaceAttribute.MegfaceAttributeType;
import megvii.megfaceandroid.MegfaceCompleteTracker;
import megvii.megfaceandroid.MegfaceFace;
import megvii.megfaceandroid.a.c_2;

public class FaceTracker implements Camera.PreviewCallback, com.obdetro.react.modules.facepp.tracking.FaceTracker,
        MegfaceCompleteTracker.MegfaceTrackerListener {

    private static final String TAG = FaceTracker.class.getSimpleName();
    /**
     * Set before construction is tried and cleared again if init fails, so a later start retries.
     */
    private static boolean trackerStarted = false;
    /**
     * Static, so one tracker serves every instance; nothing in this class stops it.
     */
    private static MegfaceCompleteTracker tracker;

    private CameraManager cameraController;
    private FaceTrackSession session;
    /**
     * Blocks a second start and makes onDetect drop results that arrive after stopTracking.
     */
    private boolean tracking;

    /**
     * Passed to CameraManager in startCamera, so the setters must be called before a start to have
     * any effect; otherwise both are 0.
     */
    private int previewWidth;
    private int previewHeight;

    // 跟踪时间间隔
    // 默认每隔100毫秒，提取一帧数据进行人脸识别
    private long interval = 100;

    /**
     * Starting at 0 lets the first frame pass, since uptime is almost surely past the interval by
     * then.
     */
    private long lastFrameTime = 0;

    public FaceTracker() {

    }

    @Override
    public void startTracking(Context context, @NonNull FacePreviewView preview, FaceTrackCallback callback) {
        startTrackingWithOption(context, preview, new FaceTrackOption.Builder().build(), callback);
    }

    @Override
    public void startTrackingWithOption(Context context, @NonNull FacePreviewView preview,
            FaceTrackOption option, FaceTrackCallback callback) {
        // A repeated start while tracking is ignored entirely, including a new option or callback.
        if (tracking) {
            return;
        }

        if (option == null) {
            option = new FaceTrackOption.Builder().build();
        }

        tracking = true;

        session = new FaceTrackSession(this, option, preview, callback);

        preview.setRotation(option.getRotation());
        preview.setResourceId(option.getResourceId());
        // The tracker is started before the camera opens; frames arriving while tracker is null
        // are skipped by the check in onPreviewFrame.
        startTracker(context);
        startCamera(context, preview.getCameraPreview(), option.isCameraFront());
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Log.d(TAG, "onPreviewFrame data length" + data.length);
        // lastFrameTime moves only when a frame is accepted: at about 33 ms per frame with
        // interval 100 and a frame taken at 1000, frames at 1033 and 1066 are skipped and 1100 is
        // taken. An interval of 0 or less takes every frame.
        boolean track = true;
        long currentTime = SystemClock.uptimeMillis();
        long duration = currentTime - lastFrameTime;
        if (duration >= interval) {
            lastFrameTime = currentTime;

            Log.d(TAG,
                    "duration:" + duration + "大于设置的间隔 mInterval:" + interval + " 开始人脸识别");
        } else {
            // 如果当前时间与上一帧数据获取的时间小于设置的时间间隔
            // 则不获取当前帧数据
            Log.d(TAG,
                    "duration:" + duration + "小于于设置的间隔 mInterval:" + interval + " 忽略该帧数据");
            track = false;
        }
        // 判断是否需要进行人脸识别
        if (track && session.shouldTrack() && tracker != null) {
            // The copy keeps the tracker's frame independent of the byte array the camera handed
            // to this callback; size and rotation come from the current camera controller.
            c_2 frame = new c_2(data.clone(),
                    cameraController.getPreviewSize().width,
                    cameraController.getPreviewSize().height,
                    cameraController.getDisplayRotation(), false);
            tracker.track(frame);
        }

    }


    @Override
    public void onDetect(final List<MegfaceFace> faces, c_2 transportFrame,
            c_2 detectedFrame) {
        Log.d(TAG, "onDetect");
        // Results that the shared tracker delivers after stopTracking are discarded here.
        if (!tracking) {
            // 当前是不进行人脸检测的状态，则忽略本次检测任何操作
            return;
        }

        if (faces == null) {
            return;
        }

        session.handleFaces(faces, transportFrame, detectedFrame);
    }

    private void startTracker(Context context) {
        Logger.debug(TAG, "startTracker");
        // The static flag makes construction happen at most once per process while it succeeds.
        if (!trackerStarted) {
            trackerStarted = true;
            try {
                ArrayList<MegfaceAttributeType> types = new ArrayList<MegfaceAttribute.MegfaceAttributeType>();
                types.add(MegfaceAttributeType.QUALITY);
                types.add(MegfaceAttributeType.POSE);
                types.add(MegfaceAttributeType.BRIGHTNESS);
                types.add(MegfaceAttributeType.EYESTATUS);
                types.add(MegfaceAttributeType.MONO);

                tracker = new MegfaceCompleteTracker(context, "tracker_mobile_v3_fast.bin",
                        this, 1, types);
                tracker.start();
            } catch (Exception e) {
                tracker = null;
                trackerStarted = false;
                Logger.error("tracker", "Tracker init fail");
            }
        } else {
            // 当已经启动了检测，则需要重新设置tracker的listener
            try {
                // Later starts point the running tracker's tl field at this instance so onDetect
                // reaches the new session; if reflection fails, only a stack trace is printed and
                // results keep going to the previous listener.
                Field field = tracker.getClass().getDeclaredField("tl");
                field.setAccessible(true);
                field.set(tracker, this);
            } catch (NoSuchFieldException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    private void startCamera(Context context, CameraPreview cameraPreview, boolean cameraFront) {
        Log.d(TAG, "startCamera");

        // A new CameraManager is made on every start and opened for the front or back camera as
        // the option asks.
        cameraController = new CameraManager(context, this, cameraPreview, previewWidth,
                previewHeight);
        cameraController.open(cameraFront);
    }


    public void stop() {
        stopTracking();
    }

    public void stopTracking() {
        Log.d(TAG, "stop track");
        if (tracking) {
            tracking = false;
            // Only the camera is released; calling stop while not tracking does nothing.
            cameraController.release();
            cameraController = null;
        }
    }


    /**
     * 设置扫描时间间隔，毫秒
     */
    public void setInterval(long interval) {
        // Read on every preview frame, so a change applies from the next frame onward.
        this.interval = interval;
    }

    public void setPreviewHeight(int previewHeight) {
        this.previewHeight = previewHeight;
    }

    public void setPreviewWidth(int previewWidth) {
        this.previewWidth = previewWidth;
    }

}
