/*
 * Routes each React prop on an arc view to the matching MapArcManager setter. Each value is read
 * from the diff map with an accessor for its type and a default used when the value is null.
 * getProperties reports the same 21 prop names, each with a type label, so the two lists must be
 * changed together.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import android.view.View;

import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import java.util.HashMap;
import java.util.Map;

public class MapArcSetter implements ViewManagerPropertyUpdater.ViewManagerSetter {
    @Override
    public void setProperty(ViewManager manager, View view, String name, ReactStylesDiffMap props) {
        // Both casts throw ClassCastException if the setter is paired with any other manager or
        // view type.
        applyProperty((MapArcManager) manager, (ArcOverlayView) view, name, props);
    }

    public void applyProperty(MapArcManager manager, ArcOverlayView view, String name, ReactStylesDiffMap props) {
        switch (name) {
            case "accessibilityComponentType":
                manager.setAccessibilityComponentType(view, props.getString(name));
                break;
            case "accessibilityLabel":
                manager.setAccessibilityLabel(view, props.getString(name));
                break;
            case "accessibilityLiveRegion":
                manager.setAccessibilityLiveRegion(view, props.getString(name));
                break;
            case "backgroundColor":
                manager.setBackgroundColor(view, props.getInt(name, 0));
                break;
            case "coordinates":
                // Passed on as a raw array. ArcOverlayView stores a List<LatLng> and builds
                // nothing with fewer than three points.
                manager.setCoordinates(view, props.getArray(name));
                break;
            case "elevation":
                manager.setElevation(view, props.getFloat(name, 0.0f));
                break;
            case "id":
                manager.setId(view, props.getString(name));
                break;
            case "importantForAccessibility":
                manager.setImportantForAccessibility(view, props.getString(name));
                break;
            case "opacity":
                manager.setOpacity(view, props.getFloat(name, 1.0f));
                break;
            case "renderToHardwareTextureAndroid":
                manager.setRenderToHardwareTexture(view, props.getBoolean(name, false));
                break;
            case "rotation":
                manager.setRotation(view, props.getFloat(name, 0.0f));
                break;
            case "scaleX":
                manager.setScaleX(view, props.getFloat(name, 1.0f));
                break;
            case "scaleY":
                manager.setScaleY(view, props.getFloat(name, 1.0f));
                break;
            case "strokeColor":
                // Read as a string to match ArcOverlayView.setStrokeColor, which parses hex.
                manager.setStrokeColor(view, props.getString(name));
                break;
            case "strokeOpacity":
                // A null value gives 0.0, which differs from ArcOverlayView's starting opacity of
                // 1.
                manager.setStrokeOpacity(view, props.getDouble(name, 0.0d));
                break;
            case "strokeWidth":
                // A null value gives 0, which differs from ArcOverlayView's starting width of 1.
                manager.setStrokeWidth(view, props.getInt(name, 0));
                break;
            case "testID":
                manager.setTestId(view, props.getString(name));
                break;
            case "transform":
                manager.setTransform(view, props.getArray(name));
                break;
            case "translateX":
                manager.setTranslateX(view, props.getFloat(name, 0.0f));
                break;
            case "translateY":
                manager.setTranslateY(view, props.getFloat(name, 0.0f));
                break;
            case "zIndex":
                manager.setZIndex(view, props.getFloat(name, 0.0f));
                break;
            // Unknown names do nothing.
            default:
                break;
        }
    }

    @Override
    public Map<String, String> getProperties() {
        // The initial capacity matches the 21 entries. Each key must have a case in applyProperty.
        Map<String, String> map = new HashMap<>(21);
        map.put("accessibilityComponentType", "String");
        map.put("accessibilityLabel", "String");
        map.put("accessibilityLiveRegion", "String");
        map.put("backgroundColor", "Color");
        map.put("coordinates", "Array");
        map.put("elevation", "number");
        map.put("id", "String");
        map.put("importantForAccessibility", "String");
        map.put("opacity", "number");
        map.put("renderToHardwareTextureAndroid", "boolean");
        map.put("rotation", "number");
        map.put("scaleX", "number");
        map.put("scaleY", "number");
        map.put("strokeColor", "String");
        map.put("strokeOpacity", "number");
        map.put("strokeWidth", "number");
        map.put("testID", "String");
        map.put("transform", "Array");
        map.put("translateX", "number");
        map.put("translateY", "number");
        map.put("zIndex", "number");
        return map;
    }
}
