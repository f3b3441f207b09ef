/*
 * Forwards a device location fix to the React Native view with the given tag under EVENT_NAME.
 * Unlike the LatLng-based events, it stores plain latitude and longitude doubles at construction,
 * so dispatch always emits both keys and has no position that could be null.
 */
package com.obdetro.react.views.baidumapview.events;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.SystemClock;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class MyLocationChangeEvent extends Event<MyLocationChangeEvent> {
    private double latitude;
    private double longitude;
    public static final String EVENT_NAME = "topOnMapViewMyLocationDidChange";

    /**
     * No range check is made; the values are passed through as given.
     */
    public MyLocationChangeEvent(int viewTag, double latitude, double longitude) {
        super(viewTag, SystemClock.nanoTime());
        this.latitude = latitude;
        this.longitude = longitude;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        WritableMap event = Arguments.createMap();
        event.putDouble("latitude", latitude);
        event.putDouble("longitude", longitude);
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), event);
    }
}
