/**
 * Copyright (c) 2015-present, Facebook, Inc.
 * All rights reserved.
 *
 * This source code is licensed under the BSD-style license found in the
 * LICENSE file in the root directory of this source tree. An additional grant
 * of patent rights can be found in the PATENTS file in the same directory.
 */

package com.facebook.react.bridge;

import javax.annotation.Nullable;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * React Native 0.30.0's Arguments, with the conversions the project's fork of it adds (JSON, Java maps
 * and lists, copies of bridge maps, and launch options to a Bundle).
 */
public class Arguments {

  /**
   * This method should be used when you need to stub out creating NativeArrays in unit tests.
   */
  public static WritableArray createArray() {
    return new WritableNativeArray();
  }

  /**
   * This method should be used when you need to stub out creating NativeMaps in unit tests.
   */
  public static WritableMap createMap() {
    return new WritableNativeMap();
  }

  /**
   * Matches the exact runtime class rather than using instanceof, so any other class, such as Long
   * or a ReadableNativeMap, throws. Integer and Float are widened because numbers go in only
   * through pushDouble. Example: {1, "a", null} becomes [1.0, "a", null].
   */
  public static WritableNativeArray fromJavaArgs(Object[] args) {
    WritableNativeArray arguments = new WritableNativeArray();
    for (int i = 0; i < args.length; i++) {
      Object argument = args[i];
      if (argument == null) {
        arguments.pushNull();
        continue;
      }

      Class argumentClass = argument.getClass();
      if (argumentClass == Boolean.class) {
        arguments.pushBoolean(((Boolean) argument).booleanValue());
      } else if (argumentClass == Integer.class) {
        arguments.pushDouble(((Integer) argument).doubleValue());
      } else if (argumentClass == Double.class) {
        arguments.pushDouble(((Double) argument).doubleValue());
      } else if (argumentClass == Float.class) {
        arguments.pushDouble(((Float) argument).doubleValue());
      } else if (argumentClass == String.class) {
        arguments.pushString(argument.toString());
      } else if (argumentClass == WritableNativeMap.class) {
        arguments.pushMap((WritableNativeMap) argument);
      } else if (argumentClass == WritableNativeArray.class) {
        arguments.pushArray((WritableNativeArray) argument);
      } else {
        throw new RuntimeException("Cannot convert argument of type " + argumentClass);
      }
    }
    return arguments;
  }

  /**
   * Convert an array to a {@link WritableArray}.
   *
   * @param array the array to convert. Supported types are: {@code String[]}, {@code Bundle[]},
   * {@code int[]}, {@code float[]}, {@code double[]}, {@code boolean[]}.
   *
   * @return the converted {@link WritableArray}
   * @throws IllegalArgumentException if the passed object is none of the above types
   */
  public static WritableArray fromArray(Object array) {
    // Dispatches on the concrete array type. int[] keeps its ints through pushInt, while float[]
    // is widened to double. Any other array, such as Integer[] or Object[], throws, and a null
    // argument fails with a NullPointerException on array.getClass().
    WritableArray catalystArray = createArray();
    if (array instanceof String[]) {
      for (String v: (String[]) array) {
        catalystArray.pushString(v);
      }
    } else if (array instanceof Bundle[]) {
      for (Bundle v: (Bundle[]) array) {
        // Each Bundle element is converted by recursing through fromBundle.
        catalystArray.pushMap(fromBundle(v));
      }
    } else if (array instanceof int[]) {
      for (int v: (int[]) array) {
        catalystArray.pushInt(v);
      }
    } else if (array instanceof float[]) {
      for (float v: (float[]) array) {
        catalystArray.pushDouble(v);
      }
    } else if (array instanceof double[]) {
      for (double v: (double[]) array) {
        catalystArray.pushDouble(v);
      }
    } else if (array instanceof boolean[]) {
      for (boolean v: (boolean[]) array) {
        catalystArray.pushBoolean(v);
      }
    } else {
      throw new IllegalArgumentException("Unknown array type " + array.getClass());
    }
    return catalystArray;
  }

  /**
   * Convert a {@link Bundle} to a {@link WritableMap}. Supported key types in the bundle
   * are:
   *
   * <ul>
   *   <li>primitive types: int, float, double, boolean</li>
   *   <li>arrays supported by {@link #fromArray(Object)}</li>
   *   <li>{@link Bundle} objects that are recursively converted to maps</li>
   * </ul>
   *
   * @param bundle the {@link Bundle} to convert
   * @return the converted {@link WritableMap}
   * @throws IllegalArgumentException if there are keys of unsupported types
   */
  public static WritableMap fromBundle(Bundle bundle) {
    // Arrays are checked before the scalar types, so primitive and String arrays go through
    // fromArray. Integer stays an int, but other Numbers such as Long or Float become double; a
    // Long beyond 2^53 loses precision. Nested bundles recurse, and any other value type throws.
    WritableMap map = createMap();
    for (String key: bundle.keySet()) {
      Object value = bundle.get(key);
      if (value == null) {
        map.putNull(key);
      } else if (value.getClass().isArray()) {
        map.putArray(key, fromArray(value));
      } else if (value instanceof String) {
        map.putString(key, (String) value);
      } else if (value instanceof Number) {
        if (value instanceof Integer) {
          map.putInt(key, (Integer) value);
        } else {
          map.putDouble(key, ((Number) value).doubleValue());
        }
      } else if (value instanceof Boolean) {
        map.putBoolean(key, (Boolean) value);
      } else if (value instanceof Bundle) {
        map.putMap(key, fromBundle((Bundle) value));
      } else {
        throw new IllegalArgumentException("Could not convert " + value.getClass());
      }
    }
    return map;
  }

  /**
   * Convert a {@link WritableMap} to a {@link Bundle}.
   * @param readableMap the {@link WritableMap} to convert.
   * @return the converted {@link Bundle}.
   */
  @Nullable
  public static Bundle toBundle(@Nullable ReadableMap readableMap) {
    // A null map yields a null bundle, unlike the launch-options overload below, which always
    // returns a bundle.
    if (readableMap == null) {
      return null;
    }

    ReadableMapKeySetIterator iterator = readableMap.keySetIterator();

    Bundle bundle = new Bundle();
    while (iterator.hasNextKey()) {
      String key = iterator.nextKey();
      ReadableType readableType = readableMap.getType(key);
      switch (readableType) {
        case Null:
          // JS null is stored as a null String, so the key is still present in the bundle.
          bundle.putString(key, null);
          break;
        case Boolean:
          bundle.putBoolean(key, readableMap.getBoolean(key));
          break;
        // Every number becomes a double. A JS 3 reads back as 3.0 through getDouble, and getInt on
        // that key returns its default.
        case Number:
          // Can be int or double.
          bundle.putDouble(key, readableMap.getDouble(key));
          break;
        case String:
          bundle.putString(key, readableMap.getString(key));
          break;
        case Map:
          bundle.putBundle(key, toBundle(readableMap.getMap(key)));
          break;
        // An array anywhere, even nested, abandons the whole conversion; no partial bundle is
        // returned.
        case Array:
          // TODO t8873322
          throw new UnsupportedOperationException("Arrays aren't supported yet.");
        default:
          throw new IllegalArgumentException("Could not convert object with key: " + key + ".");
      }
    }

    return bundle;
  }

  // The fork's conversions between bridge maps/arrays, JSON and Java collections.

  public static WritableMap fromJsonObject(JSONObject json) {
    // Each value goes through putValue, which turns nested JSONObject and JSONArray values into
    // nested maps and arrays, and JSONObject.NULL into null.
    WritableMap map = createMap();
    java.util.Iterator<String> keys = json.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      putValue(map, key, json.opt(key));
    }
    return map;
  }

  public static WritableArray fromJsonArray(JSONArray json) {
    WritableArray array = createArray();
    for (int i = 0; i < json.length(); i++) {
      pushValue(array, json.opt(i));
    }
    return array;
  }

  /**
   * A page's launch options as the Bundle its root view is started with (an empty one for none).
   */
  public static Bundle toBundle(@Nullable Map<String, ? extends Serializable> options) {
    // Values are stored with putSerializable, so the bundle keeps their Java types. A null or
    // empty map gives an empty bundle, never null.
    Bundle bundle = new Bundle();
    if (options != null) {
      for (Map.Entry<String, ? extends Serializable> option : options.entrySet()) {
        bundle.putSerializable(option.getKey(), option.getValue());
      }
    }
    return bundle;
  }

  /**
   * Map and List values recurse. Values of unrecognised type are stored through toString, so
   * unlike fromBundle this never throws on an unknown type; a null source throws from entrySet.
   */
  public static WritableMap fromMap(Map<String, ?> source) {
    WritableMap map = createMap();
    for (Map.Entry<String, ?> entry : source.entrySet()) {
      putValue(map, entry.getKey(), entry.getValue());
    }
    return map;
  }

  public static WritableArray fromList(List<?> source) {
    WritableArray array = createArray();
    for (Object value : source) {
      pushValue(array, value);
    }
    return array;
  }

  /**
   * Copies by way of a plain HashMap. toJava reads every number as a Double, and putValue stores
   * Doubles with putDouble, so {a: 1} comes back as {a: 1.0}.
   */
  public static WritableMap fromReadableMap(@Nullable ReadableMap source) {
    return source == null ? null : fromMap(toHashMap(source));
  }

  /**
   * Numbers become Double, nested maps become HashMap and arrays become ArrayList. JS null becomes
   * a null value and the key is kept.
   */
  public static HashMap<String, Object> toHashMap(ReadableMap source) {
    HashMap<String, Object> map = new HashMap<>();
    ReadableMapKeySetIterator iterator = source.keySetIterator();
    while (iterator.hasNextKey()) {
      String key = iterator.nextKey();
      map.put(key, toJava(source, key));
    }
    return map;
  }

  /**
   * Values go through toJava and then toJson, so nested maps and lists are wrapped by
   * JSONObject(Map) and JSONArray(List), and null becomes JSONObject.NULL. A JSONException from
   * put, for example on NaN or an infinite number, is rethrown as IllegalArgumentException.
   */
  public static JSONObject toJsonObject(ReadableMap source) {
    JSONObject json = new JSONObject();
    ReadableMapKeySetIterator iterator = source.keySetIterator();
    try {
      while (iterator.hasNextKey()) {
        String key = iterator.nextKey();
        Object value = toJava(source, key);
        json.put(key, toJson(value));
      }
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
    return json;
  }

  /**
   * This overload shares its name with the map version but returns a JSONArray.
   * JSONArray.put(Object) declares no checked exception, so nothing is wrapped here.
   */
  public static JSONArray toJsonObject(ReadableArray source) {
    JSONArray json = new JSONArray();
    for (int i = 0; i < source.size(); i++) {
      json.put(toJson(toJava(source, i)));
    }
    return json;
  }

  /**
   * Only the top-level collection is wrapped here; the constructors JSONObject(Map) and
   * JSONArray(List) handle what lies inside it.
   */
  private static Object toJson(Object value) {
    if (value == null) {
      return JSONObject.NULL;
    } else if (value instanceof Map) {
      return new JSONObject((Map<?, ?>) value);
    } else if (value instanceof List) {
      return new JSONArray((List<?>) value);
    }
    return value;
  }

  /**
   * The Null type, and any type not listed, falls to default and yields null.
   */
  private static Object toJava(ReadableMap source, String key) {
    switch (source.getType(key)) {
      case Boolean:
        return source.getBoolean(key);
      case Number:
        return source.getDouble(key);
      case String:
        return source.getString(key);
      case Map:
        return toHashMap(source.getMap(key));
      case Array:
        return toList(source.getArray(key));
      default:
        return null;
    }
  }

  private static Object toJava(ReadableArray source, int index) {
    switch (source.getType(index)) {
      case Boolean:
        return source.getBoolean(index);
      case Number:
        return source.getDouble(index);
      case String:
        return source.getString(index);
      case Map:
        return toHashMap(source.getMap(index));
      case Array:
        return toList(source.getArray(index));
      default:
        return null;
    }
  }

  /**
   * Elements keep their order; each one is converted by the index-based toJava, so nested arrays
   * recurse.
   */
  private static List<Object> toList(ReadableArray source) {
    List<Object> list = new java.util.ArrayList<>();
    for (int i = 0; i < source.size(); i++) {
      list.add(toJava(source, i));
    }
    return list;
  }

  /**
   * Order matters: Boolean is tested before Number, and Integer before Number, so ints stay ints
   * while Long, Float and Double become doubles. JSON types are tested before Map and List.
   * Anything else, such as a String or an enum, is stored through toString.
   */
  private static void putValue(WritableMap map, String key, Object value) {
    if (value == null || value == JSONObject.NULL) {
      map.putNull(key);
    } else if (value instanceof Boolean) {
      map.putBoolean(key, (Boolean) value);
    } else if (value instanceof Integer) {
      map.putInt(key, (Integer) value);
    } else if (value instanceof Number) {
      map.putDouble(key, ((Number) value).doubleValue());
    } else if (value instanceof JSONObject) {
      map.putMap(key, fromJsonObject((JSONObject) value));
    } else if (value instanceof JSONArray) {
      map.putArray(key, fromJsonArray((JSONArray) value));
    } else if (value instanceof Map) {
      map.putMap(key, fromMap((Map<String, ?>) value));
    } else if (value instanceof List) {
      map.putArray(key, fromList((List<?>) value));
    } else {
      map.putString(key, value.toString());
    }
  }

  /**
   * Mirrors putValue element by element with the same type order, so a List of {1, 2.5, "x"}
   * becomes [1, 2.5, "x"] with the 1 kept as an int.
   */
  private static void pushValue(WritableArray array, Object value) {
    if (value == null || value == JSONObject.NULL) {
      array.pushNull();
    } else if (value instanceof Boolean) {
      array.pushBoolean((Boolean) value);
    } else if (value instanceof Integer) {
      array.pushInt((Integer) value);
    } else if (value instanceof Number) {
      array.pushDouble(((Number) value).doubleValue());
    } else if (value instanceof JSONObject) {
      array.pushMap(fromJsonObject((JSONObject) value));
    } else if (value instanceof JSONArray) {
      array.pushArray(fromJsonArray((JSONArray) value));
    } else if (value instanceof Map) {
      array.pushMap(fromMap((Map<String, ?>) value));
    } else if (value instanceof List) {
      array.pushArray(fromList((List<?>) value));
    } else {
      array.pushString(value.toString());
    }
  }
}
