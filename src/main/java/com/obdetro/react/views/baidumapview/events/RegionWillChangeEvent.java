/*
 * Tells the React Native view with the given tag that the map region is about to change, carrying
 * only the tag and a construction timestamp.
 */
package com.obdetro.react.views.baidumapview.events;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.SystemClock;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class RegionWillChangeEvent extends Event<RegionWillChangeEvent> {
    public static final String EVENT_NAME = "topMapViewRegionWillChange";

    public RegionWillChangeEvent(int viewTag) {
        super(viewTag, SystemClock.nanoTime());
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        // The payload is an empty map rather than null, unlike the two Top press events.
        WritableMap event = Arguments.createMap();
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), event);
    }
}
