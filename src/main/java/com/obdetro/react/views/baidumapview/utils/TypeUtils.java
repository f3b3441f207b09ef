/*
 * Converts loosely typed React Native bridge values into Baidu map types and overlay views. The
 * read helpers accept a value in its expected type and, for numbers and booleans, also as a
 * string. They fall back to a default when the key is absent or unusable. The coordinate, bounds,
 * annotation and polyline converters build on them, and the list converters drop entries that fail
 * conversion rather than failing the whole list.
 */
package com.obdetro.react.views.baidumapview.utils;

import android.content.Context;
import android.graphics.Point;
import android.view.View;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableType;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapAnnotation;
import com.obdetro.react.views.baidumapview.overlays.mapoverlays.MapOverlayItem;
import com.evsafen.sdk.utils.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 类型工具
 */

public class TypeUtils {

    // An annotation made from a JS object has no React tag for its view id: each gets its own, below NO_ID.
    private static final AtomicInteger sAnnotationIds = new AtomicInteger(View.NO_ID);

    /**
     * Numbers are read directly and strings parsed, so "12.5" gives 12.5; an unparsable string, a
     * null or any other type returns the default.
     */
    public static double readDouble(ReadableMap readableMap, String name, double defaultVal) {
        double returnVal = defaultVal;
        if (readableMap.hasKey(name)) {
            if (ReadableType.Number == readableMap.getType(name)) {
                returnVal = readableMap.getDouble(name);
            } else if (ReadableType.String == readableMap.getType(name)) {
                try {
                    returnVal = Double.parseDouble(readableMap.getString(name));
                } catch (Throwable e) {
                    // ignore
                }
            }
        }
        return returnVal;
    }

    /**
     * Only a real string is returned; a number such as 5 yields the default, not "5".
     */
    public static String readString(ReadableMap readableMap, String name, String defaultVal) {
        String returnVal = defaultVal;
        if (readableMap.hasKey(name)) {
            if (ReadableType.String == readableMap.getType(name)) {
                returnVal = readableMap.getString(name);
            }
        }
        return returnVal;
    }

    /**
     * A string must be a whole number: "42" gives 42, but "4.2" throws inside parseInt and keeps
     * the default.
     */
    public static int readInt(ReadableMap readableMap, String name, int defaultVal) {
        int returnVal = defaultVal;
        if (readableMap.hasKey(name)) {
            if (ReadableType.Number == readableMap.getType(name)) {
                returnVal = readableMap.getInt(name);
            } else if (ReadableType.String == readableMap.getType(name)) {
                try {
                    returnVal = Integer.parseInt(readableMap.getString(name));
                } catch (Throwable e) {
                    // ignore
                }
            }
        }
        return returnVal;
    }

    /**
     * A number counts as true only when getInt returns above zero, so -1 gives false. A string
     * always decides the result because parseBoolean never throws: "TRUE" gives true, and any
     * other text gives false rather than the default.
     */
    public static boolean readBoolean(ReadableMap readableMap, String name, boolean defaultVal) {
        boolean returnVal = defaultVal;
        if (readableMap.hasKey(name)) {
            if (ReadableType.Boolean == readableMap.getType(name)) {
                returnVal = readableMap.getBoolean(name);
            } else if (ReadableType.Number == readableMap.getType(name)) {
                returnVal = readableMap.getInt(name) > 0;
            } else if (ReadableType.String == readableMap.getType(name)) {
                try {
                    returnVal = Boolean.parseBoolean(readableMap.getString(name));
                } catch (Throwable e) {
                    // ignore
                }
            }
        }
        return returnVal;
    }

    /**
     * Both keys must exist. Each is read through readDouble, so a string "31.2" works and an
     * unreadable value becomes 0 rather than null. Missing keys give null with a debug log.
     */
    public static LatLng toLatLng(ReadableMap latLngObj) {
        LatLng latLng = null;
        if (latLngObj.hasKey("latitude") && latLngObj.hasKey("longitude")) {
            double latitude = readDouble(latLngObj, "latitude", 0);
            double longitude = readDouble(latLngObj, "longitude", 0);
            latLng = new LatLng(latitude, longitude);
        } else {
            Logger.debug("TypeUtils", "there no key latitude or latitude or both of them in the param");
        }
        return latLng;
    }

    /**
     * Unlike toLatLng, a null map is accepted and gives null; both keys are read as ints.
     */
    public static Point toPoint(ReadableMap point){
        Point pointResult = null;
        if(point != null && point.hasKey("x") && point.hasKey("y")) {
            int x = point.getInt("x");
            int y = point.getInt("y");
            pointResult = new Point(x,y);
        }
        return pointResult;
    }

    public static List<LatLng> toLatLngList(ReadableArray arrLatLngObj) {
        List<LatLng> coordinates = new ArrayList<>();
        // Entries that toLatLng rejects are skipped, so the result can be shorter than the input,
        // and an empty array gives an empty list.
        for (int i = 0; i < arrLatLngObj.size(); i++) {
            ReadableMap coordinateObj = arrLatLngObj.getMap(i);
            LatLng co = toLatLng(coordinateObj);
            if (co != null) {
                coordinates.add(co);
            }
        }
        return coordinates;
    }

    public static LatLngBounds toLatLngBounds(ReadableMap region) {
        double longitude = region.getDouble("longitude");
        double latitude = region.getDouble("latitude");
        double longitudeDelta = region.getDouble("longitudeDelta");
        double latitudeDelta = region.getDouble("latitudeDelta");

        // The region is a centre plus full spans: latitude 30, longitude 120, latitudeDelta 2 and
        // longitudeDelta 4 give south-west (29, 118) and north-east (31, 122).
        LatLng southwest = new LatLng(latitude - latitudeDelta / 2, longitude - longitudeDelta / 2);
        LatLng northeast = new LatLng(latitude + latitudeDelta / 2, longitude + longitudeDelta / 2);

        return new LatLngBounds.Builder().include(southwest).include(northeast).build();
    }

    public static MapAnnotation toAnnotation(ReadableMap annotationObj, Context context) {
        if (annotationObj.hasKey("latitude") && annotationObj.hasKey("longitude")) {
            double latitude = readDouble(annotationObj, "latitude", 0);
            double longitude = readDouble(annotationObj, "longitude", 0);
            // A coordinate of exactly zero on either axis rejects the object. A point on the
            // equator such as (0, 116) returns null, as does a value readDouble could not parse.
            if (Math.abs(latitude) > 0 && Math.abs(longitude) > 0) {
                MapAnnotation annotation = new MapAnnotation(context);
                annotation.setId(sAnnotationIds.decrementAndGet());
                annotation.setCoordinate(new LatLng(latitude, longitude));
                // An absent title or id becomes an empty string and disable defaults to false;
                // imageSrc, size and other props are not read here.
                annotation.setTitle(readString(annotationObj, "title", ""));
                annotation.setOverlayId(readString(annotationObj, "id", ""));
                annotation.setDisable(readBoolean(annotationObj, "disable", false));
                return annotation;
           }
        }
        return null;
    }

    public static List<MapAnnotation> toAnnotationList(ReadableArray arrAnnotation, Context context) {
        List<MapAnnotation> annotations = new ArrayList<>();
        for (int i = 0; i < arrAnnotation.size(); i++) {
            ReadableMap annotationObj = arrAnnotation.getMap(i);
            // Objects rejected by toAnnotation are left out, so list positions need not match the
            // input array.
            MapAnnotation annotation = toAnnotation(annotationObj, context);
            if (annotation != null) {
                annotations.add(annotation);
            }
        }
        return annotations;
    }

    /**
     * Only the first inner array of "coordinates" is used, so the value is expected as an array of
     * coordinate arrays. The fill color is read from the key "fillColor", falling back to "fileColor".
     * Missing colors keep the item's own defaults (no fill, a transparent white stroke).
     */
    public static MapOverlayItem toPolyline(ReadableMap polylineObj, Context context) {
        if (!polylineObj.hasKey("coordinates")) {
            return null;
        }
        MapOverlayItem mapOverlayItem = new MapOverlayItem(context);
        ReadableArray coordinates = polylineObj.getArray("coordinates");
        mapOverlayItem.setCoordinates(coordinates.getArray(0));
        mapOverlayItem.setFillColor(readString(polylineObj, "fillColor", readString(polylineObj, "fileColor", "#00000000")));
        // Both opacities default to 1 and the stroke width to 0 when absent or unreadable.
        mapOverlayItem.setFillOpacity(readDouble(polylineObj, "fillOpacity", 1));
        mapOverlayItem.setStrokeColor(readString(polylineObj, "strokeColor", "#00ffffff"));
        mapOverlayItem.setStrokeOpacity(readDouble(polylineObj, "strokeOpacity", 1));
        mapOverlayItem.setStrokeWidth(readInt(polylineObj, "strokeWidth", 0));
        return mapOverlayItem;
    }

    public static List<MapOverlayItem> toPolylineList(ReadableArray arrPolyline, Context context) {
        List<MapOverlayItem> mapOverlayItems = new ArrayList<>();
        // Only objects with a coordinates key survive; the rest are skipped.
        for (int i = 0; i < arrPolyline.size(); i++) {
            ReadableMap polylineObj = arrPolyline.getMap(i);
            MapOverlayItem polyline = toPolyline(polylineObj, context);
            if (polyline != null) {
                mapOverlayItems.add(polyline);
            }
        }
        return mapOverlayItems;
    }

}
