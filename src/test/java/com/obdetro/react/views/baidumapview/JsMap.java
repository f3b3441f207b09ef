/*
 * JsMap.of turns alternating keys and values into a map. It chooses the put method and records the
 * ReadableType from each value's Java class, so getType answers for every key that was set through
 * of().
 */
package com.obdetro.react.views.baidumapview;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableType;

import java.util.HashMap;
import java.util.Map;

/** A JS object as the bridge hands it over: RN 0.30's JavaOnlyMap, which leaves getType unimplemented, with types. */
class JsMap extends JavaOnlyMap {
    /**
     * Typed keys only: a key put any other way gets null from getType.
     */
    private final Map<String, ReadableType> types = new HashMap<>();

    public static JsMap of(Object... keysAndValues) {
        JsMap map = new JsMap();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            String key = (String) keysAndValues[i];
            Object value = keysAndValues[i + 1];
            if (value instanceof Number) {
                // Every Number is stored as a double, so 20 becomes 20.0 and integer reads go
                // through getInt below.
                map.putDouble(key, ((Number) value).doubleValue());
                map.types.put(key, ReadableType.Number);
            } else if (value instanceof String) {
                map.putString(key, (String) value);
                map.types.put(key, ReadableType.String);
            } else if (value instanceof Boolean) {
                map.putBoolean(key, (Boolean) value);
                map.types.put(key, ReadableType.Boolean);
            } else if (value instanceof JavaOnlyMap) {
                map.putMap(key, (JavaOnlyMap) value);
                map.types.put(key, ReadableType.Map);
            } else {
                map.putArray(key, (JavaOnlyArray) value);
                map.types.put(key, ReadableType.Array);
            }
        }
        return map;
    }

    @Override
    public int getInt(String name) {
        // Reads the stored double and truncates toward zero: 20.0 gives 20, and 0.5 gives 0.
        return (int) getDouble(name);
    }

    @Override
    public ReadableType getType(String name) {
        return types.get(name);
    }
}
