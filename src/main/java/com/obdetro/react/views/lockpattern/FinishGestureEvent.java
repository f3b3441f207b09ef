/*
 * Event that reports an integer gesture sequence to the React view with the given id, serialised
 * as one string under the key gesture.
 */
package com.obdetro.react.views.lockpattern;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.SystemClock;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;

public class FinishGestureEvent extends Event<FinishGestureEvent> {

    private int[] mGestures;

    public FinishGestureEvent(int viewId, int[] gestures) {
        super(viewId, SystemClock.nanoTime());
        mGestures = gestures;
    }

    @Override
    public String getEventName() {
        return "topSelectionChange";
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), serializeEventData());
    }

    private WritableMap serializeEventData() {
        WritableMap eventData;
        Arguments.createArray();

        StringBuilder gesture = new StringBuilder();
        // Values are joined with no separator, e.g. {1, 5, 9} becomes "159", so multi-digit values
        // are not set apart: {12, 3} and {1, 2, 3} both give "123".
        for (int g: mGestures) {
            gesture.append(String.valueOf(g));
        }

        eventData = Arguments.createMap();
        eventData.putString("gesture", gesture.toString());

        return eventData;
    }
}
