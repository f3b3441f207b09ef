/*
 * Signals a point-of-interest press to the React Native view with the given tag under the
 * topMapPoiPress name, timestamped at construction.
 */
package com.obdetro.react.views.baidumapview.events;

import com.baidu.mapapi.model.LatLng;
import com.facebook.react.common.SystemClock;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * Map POI press event
 */
public class MapPoiPressTopEvent extends Event<MapPoiPressTopEvent> {
  public static final String EVENT_NAME = "topMapPoiPress";

  private LatLng position;

  public MapPoiPressTopEvent(int viewTag, LatLng position) {
    super(viewTag, SystemClock.nanoTime());
    this.position = position;
  }

  @Override
  public String getEventName() {
    return EVENT_NAME;
  }

  @Override
  public void dispatch(RCTEventEmitter rctEventEmitter) {
    // The payload is null, so the event carries only its name and view tag.
    rctEventEmitter.receiveEvent(getViewTag(), getEventName(), null);
  }
}
