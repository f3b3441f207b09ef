/*
 * Sends the coordinate of a double tap on the map to the React Native view with the given tag, as
 * a latitude/longitude map under EVENT_NAME. The timestamp is taken when the event is built.
 */
package com.obdetro.react.views.baidumapview.events;

import com.baidu.mapapi.model.LatLng;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.SystemClock;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * Map double click event
 */
public class MapDoubleClickEvent extends Event<MapDoubleClickEvent> {
  public static final String EVENT_NAME = "onMapDoubleClick";

  private LatLng position;

  public MapDoubleClickEvent(int viewTag, LatLng position) {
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
    // There is no null check, so the position given at construction must be non-null.
    event.putDouble("latitude", position.latitude);
    event.putDouble("longitude", position.longitude);
    rctEventEmitter.receiveEvent(getViewTag(), getEventName(), event);
  }

  /**
   * The argument order is position then tag, which is swapped relative to the constructor.
   */
  public static MapDoubleClickEvent create(LatLng position, int viewTag) {
    return new MapDoubleClickEvent(viewTag, position);
  }
}
