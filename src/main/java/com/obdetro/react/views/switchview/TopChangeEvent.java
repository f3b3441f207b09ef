/*
 * React Native event that carries a switch's new checked state to JavaScript under the name
 * topChange, with the view tag as its target.
 */
package com.obdetro.react.views.switchview;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

class TopChangeEvent extends Event<TopChangeEvent> {

  public static final String EVENT_NAME = "topChange";
  private final boolean value;

  public TopChangeEvent(int viewId, long timestampMs, boolean value) {
    super(viewId, timestampMs);
    this.value = value;
  }

  public boolean getValue() {
    return this.value;
  }

  @Override
  public String getEventName() {
    return EVENT_NAME;
  }

  @Override
  public short getCoalescingKey() {
    // All switch events for a given view can be coalesced.
    return 0;
  }

  @Override
  public void dispatch(RCTEventEmitter rctEventEmitter) {
    rctEventEmitter.receiveEvent(getViewTag(), getEventName(), createEventData());
  }

  /**
   * A fresh map is built on each dispatch, for example target 12 and value true when the switch
   * with view tag 12 is turned on.
   */
  private WritableMap createEventData() {
    WritableMap serializedEvent = Arguments.createMap();
    serializedEvent.putInt("target", getViewTag());
    serializedEvent.putBoolean("value", getValue());
    return serializedEvent;
  }
}
