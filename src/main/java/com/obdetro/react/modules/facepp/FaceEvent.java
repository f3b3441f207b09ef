/*
 * Carries one frame's faces to JS. dispatch packs imageId, the faces array and the frame size into
 * a map, and sends it to the view with this event's tag under topFaceDistinguished.
 */
package com.obdetro.react.modules.facepp;

import android.os.SystemClock;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * The faces found in one tracked frame, sent to the face view's onFaceDistinguished. imageId names
 * the cached frame JS may pick (-1 when tracking failed); width and height are the frame's size.
 */
public class FaceEvent extends Event<FaceEvent> {
    public static final String EVENT_NAME = "topFaceDistinguished";

    private final int imageId;
    private final WritableArray faces;
    private final int width;
    private final int height;

    public FaceEvent(int viewTag, int imageId, WritableArray faces) {
        // Used when the frame size is not known; width and height are then sent as 0.
        this(viewTag, imageId, faces, 0, 0);
    }

    public FaceEvent(int viewTag, int imageId, WritableArray faces, int width, int height) {
        // The timestamp is taken from uptimeMillis at construction.
        super(viewTag, SystemClock.uptimeMillis());
        this.imageId = imageId;
        this.faces = faces;
        this.width = width;
        this.height = height;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    public boolean canCoalesce() {
        // Never merged with a pending event of the same name, so JS receives every frame's event.
        return false;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        WritableMap data = Arguments.createMap();
        data.putInt("imageId", imageId);
        data.putArray("faces", faces);
        data.putInt("width", width);
        data.putInt("height", height);
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), data);
    }
}
