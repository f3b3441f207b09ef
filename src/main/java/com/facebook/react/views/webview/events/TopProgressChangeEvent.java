/*
 * Carries one progress reading for a view tag and, when dispatched, sends it to JS under
 * topProgressChange as a map with a single progress entry.
 */
package com.facebook.react.views.webview.events;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

/**
 * Event emitted when the page's loading progress (0-100) changes.
 */
public class TopProgressChangeEvent extends Event<TopProgressChangeEvent> {

  public static final String EVENT_NAME = "topProgressChange";
  /**
   * Passed through as given; nothing here clamps it to the 0-100 range.
   */
  private final int mProgress;

  public TopProgressChangeEvent(int viewId, long timestampMs, int progress) {
    super(viewId, timestampMs);
    mProgress = progress;
  }

  @Override
  public String getEventName() {
    return EVENT_NAME;
  }

  @Override
  public void dispatch(RCTEventEmitter rctEventEmitter) {
    WritableMap eventData = Arguments.createMap();
    eventData.putInt("progress", mProgress);
    // getViewTag is the viewId given to the constructor, so JS receives the event on that view.
    rctEventEmitter.receiveEvent(getViewTag(), getEventName(), eventData);
  }
}
