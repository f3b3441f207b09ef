/*
 * Sends the coordinate of a deselected annotation to the React Native view with the given tag,
 * under the fixed name in EVENT_NAME. The constructor stamps a nanoTime timestamp and stores the
 * position, and dispatch later turns that position into a latitude/longitude map.
 */
package com.obdetro.react.views.baidumapview.events;

import com.baidu.mapapi.model.LatLng;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.SystemClock;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class AnnotationDeselectEvent extends Event<AnnotationDeselectEvent> {
    private LatLng position;
    public static final String EVENT_NAME = "topOnMapViewDidDeselectAnnotationView";

    public AnnotationDeselectEvent(int viewTag, LatLng position) {
        super(viewTag, SystemClock.nanoTime());
        this.position = position;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        WritableMap event = Arguments.createMap();
        // A null position still dispatches the event, but with an empty map as its payload.
        if (position != null) {
            event.putDouble("latitude", position.latitude);
            event.putDouble("longitude", position.longitude);
        }
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), event);
    }
}
