/*
 * Supplies a wheel with the multiples of a step between a minimum and a maximum, both inclusive,
 * built once at construction. In normal mode the items are the integers themselves, and indexOf
 * maps a value back by subtracting the minimum and dividing by the step. In year mode the items
 * become date labels from PickerDateUtils built with the current year, and indexOf divides the
 * caller's counter instead.
 */
package com.obdetro.react.views.picker.wheel;

import com.obdetro.react.views.picker.timepicker.PickerDateUtils;
import com.evsafen.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Numeric Wheel adapter.
 */
public class NumericWheelAdapter implements WheelAdapter {

    public static final int DEFAULT_VISIBLE_ITEMS = 9;
    private static final int ZERO = 0;

    // Values
    private int minValue;
    private int maxValue;
    private int step = 1;

    private List<Integer> values = new ArrayList<>();
    // 年份的Adapter是另一种模式
    public boolean yearMode = false;

    /**
     * Constructor
     *
     * @param minValue the wheel min value
     * @param maxValue the wheel max value
     */
    public NumericWheelAdapter(int minValue, int maxValue, int step) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        // A zero or negative step keeps the default of 1, which is how the two-argument
        // constructor ends up with a step of 1.
        if (step > 0) {
            this.step = step;
        }
        buildValues();
    }


    public NumericWheelAdapter(int minValue, int maxValue) {
        this(minValue, maxValue, ZERO);
    }

    @Override
    public Object getItem(int index) {
        if (index >= 0 && index < getItemsCount()) {
            if (yearMode) {
                // in year mode the value is combined with the current year
                return PickerDateUtils.getDateLabelForOffset(Calendar.getInstance().get(Calendar.YEAR), values.get(index));
            } else {
                return values.get(index);
            }
        }
        // Out-of-range indexes return 0 rather than throwing.
        return ZERO;
    }

    @Override
    public int getItemsCount() {
        return values.size();
    }

    @Override
    public int indexOf(Object object, int counter) {
        if (yearMode) {
            Logger.debug("yandong", "counter" + counter + ",minV " + minValue);
            return counter / step;
        } else {
            int value = (Integer) object;
            // Example: min 0, step 5, value 15 gives (15 - 0) / 5 = 3, the position of 15 in 0, 5,
            // 10, 15.
            return (value - minValue) / step;
        }
    }


    private void buildValues() {
        for (int i = minValue; i <= maxValue; i++) {
            // Keeps only multiples of step, so with min 3, max 12 and step 5 the list is 5 and 10.
            if (i % step == 0) {
                values.add(i);
            }
        }
        // If no multiple falls in range, for example min 6, max 9, step 5, the list is rebuilt
        // with step 1 so the wheel is not empty; at step 1 the condition fails, so the recursion
        // stops even if the range itself is empty.
        if (values.size() <= 0 && step > 1) {
            step = 1;
            buildValues();
        }
    }
}
