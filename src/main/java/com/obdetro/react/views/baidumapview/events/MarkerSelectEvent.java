/*
 * Reports a selected Baidu marker to the React Native view with the given tag as a
 * topSelectionChange event. The marker is kept by reference and read at dispatch, so the payload
 * reflects its position, title and the id string in its extra-info Bundle at that moment, not at
 * construction.
 */
package com.obdetro.react.views.baidumapview.events;

import com.baidu.mapapi.map.Marker;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.SystemClock;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class MarkerSelectEvent extends Event<MarkerSelectEvent> {
    Marker marker;
    public MarkerSelectEvent(int viewTag,Marker marker) {
        super(viewTag, SystemClock.nanoTime());
        this.marker = marker;
    }

    @Override
    public String getEventName() {
        return "topSelectionChange";
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), createEventMap());
    }
    private WritableMap createEventMap() {
        WritableMap event = Arguments.createMap();
        event.putDouble("latitude", this.marker.getPosition().latitude);
        event.putDouble("longitude", this.marker.getPosition().longitude);
        event.putString("title", this.marker.getTitle());
        // The extra-info Bundle is read without a null check, so the marker must carry one. A
        // Bundle with no id key yields a null id.
        event.putString("id", marker.getExtraInfo().getString("id"));
        return event;
    }
}
