/*
 * Keeps the type of each value put through its typed put methods, so getType answers as a map from
 * JS would. Every number is stored as a double, and getInt truncates it back.
 */
package com.obdetro.react.modules;

import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableMap;

import java.util.HashMap;
import java.util.Map;

/**
 * A map as JS hands it to a module: it tells each value's type, and numbers are doubles
 * (React Native 0.30's JavaOnlyMap does neither).
 */
public class TypedMap extends JavaOnlyMap {
    private final Map<String, ReadableType> types = new HashMap<>();

    /**
     * The arguments alternate key and value: of("a", 1, "b", true) puts a as Number 1.0 and b as
     * Boolean. An odd count throws ArrayIndexOutOfBoundsException at the last key. Any other value
     * is cast to String, so null goes in as a String and other types throw ClassCastException.
     */
    public static TypedMap of(Object... keysAndValues) {
        TypedMap map = new TypedMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            if (value instanceof Number) {
                map.putDouble(key, ((Number) value).doubleValue());
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
            } else if (value instanceof WritableMap) {
                map.putMap(key, (WritableMap) value);
            } else {
                map.putString(key, (String) value);
            }
        }
        return map;
    }

    @Override
    public ReadableType getType(String name) {
        // Null for a key that was never put, or was put only through a method not overridden here.
        return types.get(name);
    }

    @Override
    public int getInt(String name) {
        // The cast truncates toward zero: 2.9 gives 2 and -2.9 gives -2.
        return (int) getDouble(name);
    }

    @Override
    public void putDouble(String key, double value) {
        types.put(key, ReadableType.Number);
        super.putDouble(key, value);
    }

    @Override
    public void putBoolean(String key, boolean value) {
        types.put(key, ReadableType.Boolean);
        super.putBoolean(key, value);
    }

    @Override
    public void putString(String key, String value) {
        types.put(key, ReadableType.String);
        super.putString(key, value);
    }

    @Override
    public void putMap(String key, WritableMap value) {
        types.put(key, ReadableType.Map);
        super.putMap(key, value);
    }
}
