package com.obdetro.react.views.picker.wheel;

/**
 * Wheel changed listener interface.
 */
public interface OnWheelChangedListener {

    /**
     * Callback method to be invoked when current item changed
     *
     * @param newValue the index of current item
     */
    void onChanged(final int newValue);
}
