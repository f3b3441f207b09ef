/*
 * Maps int indexes to strings on a SparseArrayCompat. get returns null for an index never stored
 * or already removed, and putting an existing index replaces its value.
 */
package com.obdetro.react.monitor;

import android.support.v4.util.SparseArrayCompat;

/**
 * 基于SparseArray的一个容器，整型作为index进行快速存取
 */
public class IndexedStringStore {

    /**
     * Keys are plain ints and never boxed.
     */
    private SparseArrayCompat<String> store = new SparseArrayCompat<>();

    public void put(int index, String value) {
        store.put(index, value);
    }

    public String get(int index) {
        return store.get(index);
    }

    public void remove(int index) {
        store.remove(index);
    }
}
