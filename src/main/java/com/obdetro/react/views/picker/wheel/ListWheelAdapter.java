/*
 * Serves wheel items from a list supplied by the caller, which the adapter keeps by reference
 * rather than copying.
 */
package com.obdetro.react.views.picker.wheel;

import java.util.ArrayList;

/**
 * The simple List wheel adapter
 */
public class ListWheelAdapter<T> implements WheelAdapter {

    public static final int DEFAULT_LENGTH = 4;
    // items
    private ArrayList<T> items;

    public ListWheelAdapter(ArrayList<T> items, int length) {
        this.items = items;
        this.length = length;
    }

    public ListWheelAdapter(ArrayList<T> items) {
        this(items, DEFAULT_LENGTH);
    }

    // length
    private int length;

    @Override
    public Object getItem(int index) {
        // Out-of-range indexes, negatives included, yield an empty string instead of throwing.
        if (index >= 0 && index < items.size()) {
            return items.get(index);
        }
        return "";
    }

    @Override
    public int getItemsCount() {
        return items.size();
    }

    @Override
    public int indexOf(Object object, int indexDefault) {
        // Returns -1 when the item is absent; indexDefault plays no part in the lookup.
        return items.indexOf(object);
    }


}
