/*
 * Routes each changed React prop of a polygon overlay to the matching setter on MapPolygonManager,
 * reading the value with the type and default that setter expects. setProperty casts the generic
 * manager and view, then passes them to applyProperty, which switches on the prop name.
 * getProperties reports the same 23 names with their JS-side types, and every one of them has a
 * case in the switch.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import android.view.View;

import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import java.util.HashMap;
import java.util.Map;

public class MapPolygonPropertyUpdater implements ViewManagerPropertyUpdater.ViewManagerSetter {
    public MapPolygonPropertyUpdater() {
    }

    @Override
    public void setProperty(ViewManager manager, View viewToUpdate, String name, ReactStylesDiffMap props) {
        // Both casts throw ClassCastException if this updater is paired with any other manager or
        // view class.
        applyProperty((MapPolygonManager)manager, (PolygonOverlayView)viewToUpdate, name, props);
    }

    public void applyProperty(MapPolygonManager manager, PolygonOverlayView v, String name, ReactStylesDiffMap props) {
        // A name with no case is silently ignored, so a new prop needs both a case here and an
        // entry in getProperties.
        switch(name) {
            case "id":
                manager.setId(v, props.getString(name));
                break;
            case "testID":
                manager.setTestId(v, props.getString(name));
                break;
            case "renderToHardwareTextureAndroid":
                manager.setRenderToHardwareTexture(v, props.getBoolean(name, false));
                break;
            case "accessibilityLiveRegion":
                manager.setAccessibilityLiveRegion(v, props.getString(name));
                break;
            case "accessibilityComponentType":
                manager.setAccessibilityComponentType(v, props.getString(name));
                break;
            case "accessibilityLabel":
                manager.setAccessibilityLabel(v, props.getString(name));
                break;
            case "importantForAccessibility":
                manager.setImportantForAccessibility(v, props.getString(name));
                break;
            case "rotation":
                manager.setRotation(v, props.getFloat(name, 0.0F));
                break;
            case "scaleX":
                // Scale and opacity fall back to 1.0 and the other transform values to 0.0 when
                // the prop is null.
                manager.setScaleX(v, props.getFloat(name, 1.0F));
                break;
            case "scaleY":
                manager.setScaleY(v, props.getFloat(name, 1.0F));
                break;
            case "translateX":
                manager.setTranslateX(v, props.getFloat(name, 0.0F));
                break;
            case "translateY":
                manager.setTranslateY(v, props.getFloat(name, 0.0F));
                break;
            case "opacity":
                manager.setOpacity(v, props.getFloat(name, 1.0F));
                break;
            case "elevation":
                manager.setElevation(v, props.getFloat(name, 0.0F));
                break;
            case "zIndex":
                manager.setZIndex(v, props.getFloat(name, 0.0F));
                break;
            case "transform":
                manager.setTransform(v, props.getArray(name));
                break;
            case "backgroundColor":
                manager.setBackgroundColor(v, props.getInt(name, 0));
                break;
            case "coordinates":
                // The vertex list is passed on as a raw array, and the view converts it to LatLng
                // values.
                manager.setCoordinates(v, props.getArray(name));
                break;
            case "strokeColor":
                manager.setStrokeColor(v, props.getString(name));
                break;
            case "strokeOpacity":
                // Stroke and fill opacity fall back to 0.0 when null, unlike the view-level
                // opacity, which falls back to 1.0.
                manager.setStrokeOpacity(v, props.getDouble(name, 0.0));
                break;
            case "fillOpacity":
                manager.setFillOpacity(v, props.getDouble(name, 0.0));
                break;
            case "fillColor":
                manager.setFillColor(v, props.getString(name));
                break;
            case "strokeWidth":
                // As the last case, strokeWidth needs no break, but any case added after it would
                // need one here first.
                manager.setStrokeWidth(v, props.getInt(name, 0));
        }

    }

    @Override
    public Map<String, String> getProperties() {
        // Each key must match a case label above exactly, and each value names the prop type that
        // is reported to React Native.
        Map<String, String> map = new HashMap(23);
        map.put("id", "String");
        map.put("testID", "String");
        map.put("renderToHardwareTextureAndroid", "boolean");
        map.put("accessibilityLiveRegion", "String");
        map.put("accessibilityComponentType", "String");
        map.put("accessibilityLabel", "String");
        map.put("importantForAccessibility", "String");
        map.put("rotation", "number");
        map.put("scaleX", "number");
        map.put("scaleY", "number");
        map.put("translateX", "number");
        map.put("translateY", "number");
        map.put("opacity", "number");
        map.put("elevation", "number");
        map.put("zIndex", "number");
        map.put("transform", "Array");
        map.put("backgroundColor", "Color");
        map.put("coordinates", "Array");
        map.put("strokeColor", "String");
        map.put("strokeOpacity", "number");
        map.put("fillOpacity", "number");
        map.put("fillColor", "String");
        map.put("strokeWidth", "number");
        return map;
    }
}
