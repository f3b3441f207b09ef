/*
 * Native module RNXMapToolsManager that gives JS three promise-based geometry checks on Baidu
 * coordinates: the distance between two points, whether a point lies in a circle, and whether it
 * lies in a polygon. Each method first checks its coordinate maps through isInvalid, which rejects
 * with code 1001 and a message. The method returns right after a rejection, so each promise is
 * settled once. Only input that passes every check is turned into LatLng values and resolved with
 * the Baidu utility's result.
 */
package com.obdetro.react.views.baidumapview;

import android.support.annotation.NonNull;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.DistanceUtil;
import com.baidu.mapapi.utils.SpatialRelationUtil;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import java.util.ArrayList;
import java.util.List;

/**
 * 工具方法
 */

public class MapToolsModule extends ReactContextBaseJavaModule {

    public MapToolsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNXMapToolsManager";
    }

    @ReactMethod
    public void metersBetweenCoordinates(ReadableMap coordinate,ReadableMap secondCoordinate,Promise promise){
        if(isInvalid(coordinate,promise,"no coordinate.latitude or coordinate.longitude")){
            return;
        }

        if(isInvalid(secondCoordinate,promise,"no secondCoordinate.latitude or coordinate.longitude")){
            return;
        }

        // Resolves with DistanceUtil's value for the two points, in argument order.
        promise.resolve(DistanceUtil.getDistance(toLatLng(coordinate), toLatLng(secondCoordinate)));
    }

    @ReactMethod
    public void circleContainsCoordinate(ReadableMap coordinate, ReadableMap center, double radius, Promise promise){
        if(isInvalid(coordinate,promise,"no coordinate.latitude or coordinate.longitude")){
            return;
        }

        if(isInvalid(center,promise,"no center.latitude or center.longitude")){
            return;
        }

        // A negative radius is rejected before any geometry runs; zero passes through.
        if(radius <0){
            promise.reject("1001","radius < 0");
            return;
        }
        // The cast truncates toward zero, so a radius of 99.9 is passed as 99.
        promise.resolve(SpatialRelationUtil.isCircleContainsPoint(toLatLng(center),(int)radius,toLatLng(coordinate)));
    }

    @ReactMethod
    public void polygonContainsCoordinate(ReadableMap coordinate, ReadableArray sideEnds, Promise promise){
        if(isInvalid(coordinate,promise,"no coordinate.latitude or coordinate.longitude")){
            return;
        }

        // Fewer than three vertices are rejected before any vertex is checked.
        if(sideEnds.size() < 3){
            promise.reject("1001","polygon side less than 3");
            return;
        }

        List<LatLng> sideEndList = new ArrayList<>();
        for(int i=0;i<sideEnds.size();i++){
            ReadableMap sideEnd = sideEnds.getMap(i);
            // The first vertex without coordinates rejects the promise and ends the call, so no
            // later vertex is read.
            if(isInvalid(sideEnd,promise,"polygon point invalid")){
                return;
            }
            sideEndList.add(toLatLng(sideEnd));
        }

        promise.resolve(SpatialRelationUtil.isPolygonContainsPoint(sideEndList,toLatLng(coordinate)));
    }

    private boolean isInvalid(ReadableMap map,Promise promise, String message) {
        // Checks only that both keys are present, not their types.
        boolean invalid = !(map.hasKey("latitude") && map.hasKey("longitude"));
        if (invalid) {
            promise.reject("1001", message);
        }

        return invalid;
    }

    @NonNull
    private LatLng toLatLng(ReadableMap map) {
        return new LatLng(map.getDouble("latitude"),map.getDouble("longitude"));
    }
}
