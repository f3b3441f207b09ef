/*
 * Converts data between JSON text, Jackson JsonNode trees, org.json objects, Android Bundles and
 * React Native bridge maps and arrays. Each tree conversion walks one level of keys or indexes and
 * picks a target type by testing the source value's kind in a fixed order. Nested values recurse
 * through a map-and-array pair of methods, so an object inside an array inside an object is
 * rebuilt at every depth. Text is parsed and written with the mapper from ObjectMapperHolder.
 * Values whose kind matches no branch are either dropped or stored as their string form, depending
 * on the method.
 */
package com.obdetro.react.utils;

import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeArray;
import com.facebook.react.bridge.WritableNativeMap;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.evsafen.sdk.utils.Logger;
import com.evsafen.sdk.utils.ObjectMapperHolder;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    private static final String TAG = "JsonUtils";

    /**
     * Serializes the object with the shared Jackson mapper; the assertion rejects a null argument
     * before the mapper is reached. Only JsonProcessingException is caught, so other runtime
     * exceptions from serialization still propagate.
     */
    public static String toJsonString(Object obj) {
        com.facebook.infer.annotation.Assertions.assertNotNull(obj);
        String json = "";
        try {
            json = ObjectMapperHolder.getMapper().writeValueAsString(obj);
        } catch (JsonProcessingException e) {
            // serialization failure yields an empty string
        }
        return json;
    }

    /**
     * 将json 字符串解析到bundle
     *
     * @param json json
     * @return 结果
     */
    public static Bundle parseJsonToBundle(String json) {
        // Stays null for null or empty input and whenever parsing or conversion throws; every
        // exception is logged and swallowed, so null means both no input and bad input.
        Bundle object = null;
        if (!TextUtils.isEmpty(json)) {
            try {
                // A top-level value that is not an object, such as "[1,2]" or "42", has no field
                // names, so nodeToBundle returns an empty Bundle rather than null.
                JsonNode node = ObjectMapperHolder.getMapper().readTree(json);
                object = nodeToBundle(node);
            } catch (Exception e) {
                Logger.error(TAG, "parse object error", e);
            }
        }
        return object;
    }

    /**
     * Copies each field by type, testing int before long: a value like 7 is stored with putInt,
     * while 5000000000, which Jackson reads as a long node, goes through putLong. Null fields and
     * kinds with no branch, such as big-number nodes, are skipped, so their keys are absent from
     * the Bundle. Nested objects recurse, and arrays go through nodeToParcelableList.
     */
    private static Bundle nodeToBundle(JsonNode node) {
        if (node == null) {
            return null;
        }

        Bundle bundle = new Bundle();
        Iterator<String> fieldNames = node.fieldNames();
        while (fieldNames.hasNext()) {
            String key = fieldNames.next();
            // get never returns null here because the key came from this node's own field names.
            JsonNode jsonNode = node.get(key);
            if (jsonNode.isArray()) {
                bundle.putParcelableArrayList(key, nodeToParcelableList(jsonNode));
            } else if (jsonNode.isObject()) {
                bundle.putBundle(key, nodeToBundle(jsonNode));
            } else if (jsonNode.isInt()) {
                bundle.putInt(key, jsonNode.asInt());
            } else if (jsonNode.isLong()) {
                bundle.putLong(key, jsonNode.asLong());
            } else if (jsonNode.isBoolean()) {
                bundle.putBoolean(key, jsonNode.asBoolean());
            } else if (jsonNode.isDouble()) {
                bundle.putDouble(key, jsonNode.asDouble());
            } else if (jsonNode.isTextual()) {
                bundle.putString(key, jsonNode.asText());
            }
        }
        return bundle;
    }

    private static ArrayList<Parcelable> nodeToParcelableList(JsonNode jsonNode) {
        if (jsonNode == null) {
            return null;
        }

        ArrayList<Parcelable> list = new ArrayList<>();
        // array elements are not converted, the list stays empty
        for (JsonNode item : jsonNode) {
        }
        return list;
    }

    /**
     * Walks the keys of an org.json object and recurses with jsonArrayToWritableArray for nested
     * containers. org.json hands back Integer, Long or Double depending on the parsed number, and
     * only Integer and Double have branches. So a value such as 5000000000 lands in the fallback
     * and is stored as the string "5000000000", and JSONObject.NULL likewise becomes the string
     * "null".
     */
    public static WritableMap jsonObjectToWritableMap(JSONObject jsonObject) throws JSONException {
        WritableMap writableMap = new WritableNativeMap();
        Iterator<String> keys = jsonObject.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            Object value = jsonObject.get(key);
            if (value instanceof JSONObject) {
                writableMap.putMap(key, jsonObjectToWritableMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                writableMap.putArray(key, jsonArrayToWritableArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                writableMap.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                writableMap.putInt(key, (Integer) value);
            } else if (value instanceof Double) {
                writableMap.putDouble(key, (Double) value);
            } else if (value instanceof String) {
                writableMap.putString(key, (String) value);
            } else {
                // The fallback for every remaining kind keeps the key present by storing the
                // value's toString form.
                writableMap.putString(key, value.toString());
            }
        }

        return writableMap;
    }

    /**
     * Applies the same type dispatch as jsonObjectToWritableMap, by index, so element order is
     * preserved; the fallback turns Long and JSONObject.NULL elements into strings.
     */
    public static WritableArray jsonArrayToWritableArray(JSONArray jsonArray) throws JSONException {
        WritableArray writableArray = new WritableNativeArray();

        for (int i = 0; i < jsonArray.length(); i++) {
            Object value = jsonArray.get(i);
            if (value instanceof JSONObject) {
                writableArray.pushMap(jsonObjectToWritableMap((JSONObject) value));
            } else if (value instanceof JSONArray) {
                writableArray.pushArray(jsonArrayToWritableArray((JSONArray) value));
            } else if (value instanceof Boolean) {
                writableArray.pushBoolean((Boolean) value);
            } else if (value instanceof Integer) {
                writableArray.pushInt((Integer) value);
            } else if (value instanceof Double) {
                writableArray.pushDouble((Double) value);
            } else if (value instanceof String) {
                writableArray.pushString((String) value);
            } else {
                writableArray.pushString(value.toString());
            }
        }

        return writableArray;
    }

    /**
     * Jackson counterpart of jsonObjectToWritableMap, mutually recursive with nodeToWritableArray.
     * Only int, double, boolean and text nodes keep a typed value; long, big-number and null nodes
     * fall to toString, so a null field arrives as the string "null" and 5000000000 as
     * "5000000000".
     */
    public static WritableMap nodeToWritableMap(JsonNode jsonNode) {
        WritableMap writableMap = new WritableNativeMap();
        Iterator<String> keys = jsonNode.fieldNames();

        while (keys.hasNext()) {
            String key = keys.next();
            JsonNode value = jsonNode.get(key);
            if (value.isObject()) {
                writableMap.putMap(key, nodeToWritableMap(value));
            } else if (value.isArray()) {
                writableMap.putArray(key, nodeToWritableArray(value));
            } else if (value.isBoolean()) {
                writableMap.putBoolean(key, value.asBoolean());
            } else if (value.isInt()) {
                writableMap.putInt(key, value.asInt());
            } else if (value.isDouble()) {
                writableMap.putDouble(key, value.asDouble());
            } else if (value.isTextual()) {
                writableMap.putString(key, value.asText());
            } else {
                writableMap.putString(key, value.toString());
            }
        }

        return writableMap;
    }

    /**
     * A node that is not an array produces an empty WritableArray instead of an error, so object
     * or scalar input becomes [].
     */
    public static WritableArray nodeToWritableArray(JsonNode jsonArray) {
        WritableArray writableArray = new WritableNativeArray();

        if (jsonArray.isArray()) {
            // The indexed loop with get(i) keeps element order; each element gets the same type
            // dispatch as nodeToWritableMap.
            for (int i = 0; i < jsonArray.size(); i++) {
                JsonNode value = jsonArray.get(i);
                if (value.isObject()) {
                    writableArray.pushMap(nodeToWritableMap(value));
                } else if (value.isArray()) {
                    writableArray.pushArray(nodeToWritableArray(value));
                } else if (value.isBoolean()) {
                    writableArray.pushBoolean(value.asBoolean());
                } else if (value.isInt()) {
                    writableArray.pushInt(value.asInt());
                } else if (value.isDouble()) {
                    writableArray.pushDouble(value.asDouble());
                } else if (value.isTextual()) {
                    writableArray.pushString(value.asText());
                } else {
                    writableArray.pushString(value.toString());
                }
            }
        }

        return writableArray;
    }

    /**
     * Converts a bridge map back to org.json, recursing with readableArrayToJson. Every Number is
     * read with getDouble because the bridge's Number type covers both integers and decimals, so a
     * JavaScript 3 is stored as a Double. Null entries are kept under their key as
     * JSONObject.NULL.
     */
    public static JSONObject readableMapToJson(ReadableMap readableMap) throws JSONException {
        JSONObject jsonObject = new JSONObject();

        ReadableMapKeySetIterator iterator = readableMap.keySetIterator();
        while (iterator.hasNextKey()) {
            String key = iterator.nextKey();
            ReadableType type = readableMap.getType(key);

            switch (type) {
                case Null:
                    jsonObject.put(key, JSONObject.NULL);
                    break;
                case Boolean:
                    jsonObject.put(key, readableMap.getBoolean(key));
                    break;
                case Number:
                    jsonObject.put(key, readableMap.getDouble(key));
                    break;
                case String:
                    jsonObject.put(key, readableMap.getString(key));
                    break;
                case Map:
                    jsonObject.put(key, readableMapToJson(readableMap.getMap(key)));
                    break;
                case Array:
                    jsonObject.put(key, readableArrayToJson(readableMap.getArray(key)));
                    break;
                default:
                    break;
            }
        }

        return jsonObject;
    }

    /**
     * Array counterpart of readableMapToJson: numbers are again read as doubles, and nested maps
     * and arrays recurse through the pair.
     */
    public static JSONArray readableArrayToJson(ReadableArray readableArray) throws JSONException {
        JSONArray jsonArray = new JSONArray();

        for (int i = 0; i < readableArray.size(); i++) {
            ReadableType type = readableArray.getType(i);

            switch (type) {
                case Boolean:
                    jsonArray.put(readableArray.getBoolean(i));
                    break;
                case Number:
                    jsonArray.put(readableArray.getDouble(i));
                    break;
                case String:
                    jsonArray.put(readableArray.getString(i));
                    break;
                case Map:
                    jsonArray.put(readableMapToJson(readableArray.getMap(i)));
                    break;
                case Array:
                    jsonArray.put(readableArrayToJson(readableArray.getArray(i)));
                    break;
                default:
                    break;
            }
        }

        return jsonArray;
    }

}
