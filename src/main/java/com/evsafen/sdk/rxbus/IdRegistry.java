/*
 * Assigns event codes counting up from 1, each tied to its name for lookup. Registering the same
 * name again yields a new code, and looking up an unknown code yields null.
 */
package com.evsafen.sdk.rxbus;

import android.util.SparseArray;

public class IdRegistry {
    private static int nextId = 1;
    private static SparseArray<String> values = new SparseArray<>();

    public static synchronized int register(String value) {
        int id = nextId++;
        values.put(id, value);
        return id;
    }

    public static synchronized String lookup(int key) {
        return values.get(key);
    }
}
