/*
 * onTrackCompleted gets the faces found, the frame data built from them and both raw frames;
 * onTrackFailed carries nothing.
 */
package com.obdetro.react.modules.facepp;

import java.util.List;

import megvii.megfaceandroid.MegfaceFace;
import megvii.megfaceandroid.a.c_2;

/**
 * Results of face tracking: the faces found in a frame, or a frame that could not be tracked.
 */
public interface FaceTrackCallback {
    void onTrackCompleted(List<MegfaceFace> faces, FaceFrameData faceFrameData, c_2 frameData, c_2 imageData);

    void onTrackFailed();
}
