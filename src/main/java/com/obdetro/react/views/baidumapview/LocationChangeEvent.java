/*
 * A React Native view event named "topChange" that reports a map status to JS for one view tag. It
 * carries the centre, half the span of the visible bounds on each axis, a distance in meters
 * derived from the smaller half-span, and the zoom level.
 */
package com.obdetro.react.views.baidumapview;

import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.model.LatLngBounds;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.SystemClock;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class LocationChangeEvent extends Event<LocationChangeEvent> {

    MapStatus mStatus;

    public LocationChangeEvent(int viewId, MapStatus status) {
        super(viewId, SystemClock.nanoTime());
        mStatus = status;
    }

    @Override
    public String getEventName() {
        return "topChange";
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(),getEventName(),serializeEventData());
    }

    private WritableMap serializeEventData() {
        WritableMap event = Arguments.createMap();

        event.putDouble("latitude", mStatus.target.latitude);
        event.putDouble("longitude", mStatus.target.longitude);

        LatLngBounds bound = mStatus.bound;
        // Half the bounds span in degrees; for example, latitudes 31.0 to 31.2 give 0.1, and abs
        // keeps the value positive whichever corner is larger.
        double latitudeDelta = Math.abs((bound.northeast.latitude - bound.southwest.latitude) / 2);
        double longitudeDelta = Math.abs((bound.northeast.longitude - bound.southwest.longitude) / 2);
        // arc length in meters of the smaller delta (degrees converted to radians)
        double delta = Math.PI * (latitudeDelta < longitudeDelta ? latitudeDelta : longitudeDelta) * (EARTH_RADIUS / 180);
        // Worked example: a smaller half-span of 0.1 degrees gives delta = π × 0.1 × 6370996.81 /
        // 180 ≈ 11119 meters.
        event.putDouble("latitudeDelta", latitudeDelta);
        event.putDouble("longitudeDelta", longitudeDelta);
        event.putDouble("delta", delta);
        event.putDouble("zoom", mStatus.zoom);

        return event;
    }

    /**
     * Earth radius in meters, used for the degree-to-meter conversion above.
     */
    public static final double EARTH_RADIUS = 6370996.81D;
}
