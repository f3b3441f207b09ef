package com.obdetro.react.views.picker;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.bridge.ReadableMap;

/**
 * Interface for touchable view.
 *
 * @param <T> type of {@link View}.
 */
public interface ITouchable<T extends View> {

    boolean onTouch(final ViewGroup parent, final ReadableMap arg);

    /**
     * Implementations return true when the event was handed to a view and false when there was no
     * view to receive it.
     */
    boolean disPatchOnTouchEvent(final MotionEvent event, T view);
}
