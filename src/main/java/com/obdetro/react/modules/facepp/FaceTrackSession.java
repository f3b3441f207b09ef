/*
 * Holds the option, preview and callback for one run; the tracker passed to the constructor is not
 * kept. handleFaces turns one tracked frame into FaceFrameData and hands it to the callback. When
 * the option enables it, it first posts a rect overlay to the preview.
 */
package com.obdetro.react.modules.facepp;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import com.obdetro.react.modules.facepp.camera.FacePreviewView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import megvii.megfaceandroid.MegfaceFace;
import megvii.megfaceandroid.a.c_2;

/**
 * One tracking run of a FaceTracker: says whether frames are to be tracked, and turns the
 * tracker's results into frame data for the callback, drawing the face rects over the preview when
 * the option gives a rect resource.
 */
class FaceTrackSession {
    private final FaceTrackOption option;
    private final FacePreviewView preview;
    private final FaceTrackCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    FaceTrackSession(FaceTracker tracker, FaceTrackOption option, FacePreviewView preview, FaceTrackCallback callback) {
        this.option = option;
        this.preview = preview;
        this.callback = callback;
    }

    boolean shouldTrack() {
        return option.isTrackEnabled();
    }

    void handleFaces(List<MegfaceFace> faces, c_2 transportFrame, c_2 detectedFrame) {
        // With no detected frame, or one whose a is null, only onTrackFailed is called and nothing
        // is built.
        if (detectedFrame == null || detectedFrame.a == null) {
            callback.onTrackFailed();
            return;
        }
        final List<RectF> rects = new ArrayList<>();
        // faces must not be null; faces without a rect are left out of the overlay and the bounds.
        for (MegfaceFace face : faces) {
            if (face.rect != null) {
                rects.add(new RectF(face.rect.a, face.rect.b, face.rect.c, face.rect.d));
            }
        }
        final FaceBounds bounds = new FaceBounds();
        bounds.setRects(rects);
        // The bounds size comes from transportFrame's b and c, so transportFrame must not be null
        // here.
        bounds.setWidth(transportFrame.b);
        bounds.setHeight(transportFrame.c);
        FaceFrameData frameData = new FaceFrameData();
        frameData.setBounds(bounds);
        frameData.setImages(Collections.singletonList(detectedFrame.a));
        frameData.setPreviews(Collections.singletonList(transportFrame.a));
        // Drawing is posted to the main thread and runs later; the callback below is called at
        // once on the current thread, without waiting for it.
        if (option.getResourceId() > 0) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    preview.showFaces(rects, bounds.getWidth(), bounds.getHeight());
                }
            });
        }
        callback.onTrackCompleted(faces, frameData, transportFrame, detectedFrame);
    }
}
