/*
 * Turns touch data arriving as a ReadableMap into synthetic MotionEvents and forwards them to a
 * WheelView child of the given parent. onTouch reads the map into fields, builds an event, picks
 * the target wheel, then posts delivery to the UI thread. The fields persist across calls: a down
 * records its start point and the wheel under it, and later events reuse that wheel, so calls must
 * arrive in gesture order.
 */
package com.obdetro.react.views.picker;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.UiThreadUtil;
import com.obdetro.react.views.picker.wheel.WheelView;

/**
 * Touch handler.
 */
public class TouchHandler implements ITouchable<WheelView> {

    public static final String PROP_TOUCH_EVENT = "touchEvent";
    public static final String ACTION_TOUCH = "action";
    public static final String EVENT_RAWY = "rawY";
    public static final String EVENT_X = "x";
    public static final String EVENT_Y = "y";
    /**
     * Start point of the current gesture, copied from x and y on each down and tested against each
     * wheel's screen bounds.
     */
    private int mEventStartX = 0;
    private int mEventStartY = 0;
    /**
     * Wheel chosen by the latest down, returned as the target for every non-down event.
     */
    private WheelView mTouchingView;
    /**
     * Last values read from the map; rawY and y keep their old value when their key is absent,
     * while action falls back to -1 and x to 0.
     */
    private int mMotionEventAction;
    private int mMotionEventRawY;
    private int mMotionEventX;
    private int mMotionEventY;

    private TouchHandler() {
    }

    public static final TouchHandler getInstance() {
        return new TouchHandler();
    }

    @Override
    public boolean disPatchOnTouchEvent(final MotionEvent event, final WheelView view) {
        boolean result = false;
        if (view == null) {
            result = false;
        } else {
            view.onTouchEvent(event);
            result = true;
        }
        return result;
    }

    @Override
    public boolean onTouch(final ViewGroup parent, final ReadableMap arg) {
        if (parent == null || arg == null) {
            return false;
        }

        getMotionEventProperty(arg);

        final MotionEvent event = obtainMotionEvent();
        final WheelView view = getTouchingView(parent, event);
        UiThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                disPatchOnTouchEvent(event, view);
            }
        });

        return false;
    }

    // On a down event, remembers the wheel under the touch start point; later events go to that wheel.
    private WheelView getTouchingView(final ViewGroup parent, final MotionEvent event) {
        final WheelView view;
        if (event == null) {
            view = null;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            final int count = parent.getChildCount();
            if (count == 0) {
                view = null;
            } else {
                // A later matching wheel replaces an earlier one, and if none matches the previous
                // wheel stays. Bounds are inclusive: a wheel at (100, 200) sized 50 by 80 takes
                // the start point (120, 250), since 100 ≤ 120 ≤ 150 and 200 ≤ 250 ≤ 280.
                for (int i = 0; i < count; i++) {
                    final View child = parent.getChildAt(i);
                    if (child instanceof WheelView) {
                        final int[] location = new int[2];
                        final int width = child.getWidth();
                        final int height = child.getHeight();
                        child.getLocationOnScreen(location);
                        if (mEventStartX <= (location[0] + width) && mEventStartX >= location[0]) {
                            if (mEventStartY <= (location[1] + height) && mEventStartY >= location[1]) {
                                mTouchingView = (WheelView) child;
                            }
                        }
                    }
                }
                view = null;
            }
        } else {
            view = mTouchingView;
        }
        return view;
    }

    /**
     * Any action other than down, move, up or cancel, including the -1 set for a missing key,
     * yields null, so there is no target and nothing is delivered.
     */
    private MotionEvent obtainMotionEvent() {
        MotionEvent event = null;
        if (mMotionEventAction == MotionEvent.ACTION_DOWN) {
            mEventStartX = mMotionEventX;
            mEventStartY = mMotionEventY;
            event = obtainMotionEvent(mMotionEventAction, mMotionEventRawY);
        } else if (mMotionEventAction == MotionEvent.ACTION_MOVE) {
            event = obtainMotionEvent(mMotionEventAction, mMotionEventRawY);
        } else if (mMotionEventAction == MotionEvent.ACTION_UP || mMotionEventAction == MotionEvent.ACTION_CANCEL) {
            // Up and cancel use rawY like down and move, so one gesture stays in one
            // coordinate space.
            event = obtainMotionEvent(mMotionEventAction, mMotionEventRawY);
        }
        return event;
    }

    private MotionEvent obtainMotionEvent(final int action, final int y) {
        // Down time and event time are both the current uptime; x is always 0.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 0, y, 0);
    }

    private void getMotionEventProperty(ReadableMap arg) {
        // Without touchEvent, every field keeps its value from the previous call.
        if (arg.hasKey(PROP_TOUCH_EVENT)) {
            final ReadableMap mapEvent = arg.getMap(PROP_TOUCH_EVENT);
            if (mapEvent.hasKey(ACTION_TOUCH)) {
                mMotionEventAction = mapEvent.getInt(ACTION_TOUCH);
            } else {
                mMotionEventAction = -1;
            }
            if (mapEvent.hasKey(EVENT_RAWY)) {
                mMotionEventRawY = mapEvent.getInt(EVENT_RAWY);
            }
            if (mapEvent.hasKey(EVENT_Y)) {
                mMotionEventY = mapEvent.getInt(EVENT_Y);
            }
            if (mapEvent.hasKey(EVENT_X)) {
                mMotionEventX = mapEvent.getInt(EVENT_X);
            } else {
                mMotionEventX = 0;
            }
        }
    }
}
