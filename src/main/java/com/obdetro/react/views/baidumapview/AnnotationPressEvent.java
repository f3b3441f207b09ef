/*
 * A React Native view event for a pressed map marker, dispatched as "topSelectionChange" to the
 * view tag given at construction. It sends the marker's latitude, longitude, title and its "id"
 * extra to JS.
 */
package com.obdetro.react.views.baidumapview;

import com.baidu.mapapi.map.Marker;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.SystemClock;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class AnnotationPressEvent extends Event<AnnotationPressEvent> {

    Marker mMarker;

    public AnnotationPressEvent(int viewId, Marker marker) {
        super(viewId, SystemClock.nanoTime());
        mMarker = marker;

    }

    @Override
    public String getEventName() {
        return "topSelectionChange";
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(),getEventName(),serializeEventData());
    }

    private WritableMap serializeEventData() {
        WritableMap event = Arguments.createMap();
        event.putDouble("latitude", mMarker.getPosition().latitude);
        event.putDouble("longitude", mMarker.getPosition().longitude);
        event.putString("title", mMarker.getTitle());
        // MapAnnotation.options writes the serial under this "id" key; Bundle.getString returns
        // null when the key is absent.
        String id = mMarker.getExtraInfo().getString("id");
        event.putString("id", id);

        return event;
    }
}
