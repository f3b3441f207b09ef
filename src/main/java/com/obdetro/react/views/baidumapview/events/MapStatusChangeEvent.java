/*
 * Turns a Baidu MapStatus snapshot into the payload of a topChange event for the React Native view
 * with the given tag. The status is kept by reference and read only when dispatch calls
 * createEventMap. That method reports the centre, the half-spans of the visible bounds in degrees,
 * a distance in meters derived from the smaller half-span, and the zoom level.
 */
package com.obdetro.react.views.baidumapview.events;

import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.model.LatLngBounds;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.SystemClock;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class MapStatusChangeEvent extends Event<MapStatusChangeEvent> {
    /**
     * 地球半径
     */
    public static final double EARTH_RADIUS = 6370996.81;

    /**
     * Must be non-null with a non-null target and bound, because createEventMap dereferences both
     * without checks.
     */
    MapStatus mapStatus;
    public MapStatusChangeEvent(int viewTag, MapStatus mapStatus) {
        super(viewTag, SystemClock.nanoTime());
        this.mapStatus = mapStatus;
    }

    @Override
    public String getEventName() {
        return "topChange";
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {

        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), createEventMap());
    }
    private WritableMap createEventMap() {
        WritableMap event = Arguments.createMap();
        event.putDouble("latitude", this.mapStatus.target.latitude);
        event.putDouble("longitude", this.mapStatus.target.longitude);

        LatLngBounds bound = this.mapStatus.bound;
        // Half of each span, made non-negative by abs; for example, bounds from latitude 30 to 32
        // give a latDelta of 1.0.
        double latDelta = Math.abs((bound.northeast.latitude - bound.southwest.latitude) / 2 );
        double longDelta = Math.abs((bound.northeast.longitude - bound.southwest.longitude) / 2);
        // smaller half-span converted from degrees to an arc length in meters
        double delta = (latDelta < longDelta ? latDelta : longDelta) * Math.PI * (2*EARTH_RADIUS / 360);
        event.putDouble("latitudeDelta", latDelta);
        event.putDouble("longitudeDelta", longDelta);
        // The factor π × 2 × 6370996.81 / 360 is about 111,195 meters per degree, so a smaller
        // half-span of 0.5 gives a delta of about 55,597.
        event.putDouble("delta", delta);
        event.putDouble("zoom", mapStatus.zoom);
        return event;
    }

}
