/*
 * Contract for starting face tracking on a FacePreviewView, with results delivered through a
 * FaceTrackCallback. One entry point takes an extra FaceTrackOption and the other does not.
 */
package com.obdetro.react.modules.facepp.tracking;

import android.content.Context;

import com.obdetro.react.modules.facepp.FaceTrackCallback;
import com.obdetro.react.modules.facepp.FaceTrackOption;
import com.obdetro.react.modules.facepp.camera.FacePreviewView;

public interface FaceTracker {

    /**
     * 启动人脸跟踪
     */
    void startTrackingWithOption(Context context, final FacePreviewView previewView,
                                 FaceTrackOption trackOption, FaceTrackCallback trackCallback);

    /**
     * 启动人脸跟踪
     */
    void startTracking(Context context, final FacePreviewView previewView,
                       FaceTrackCallback trackCallback);
}
