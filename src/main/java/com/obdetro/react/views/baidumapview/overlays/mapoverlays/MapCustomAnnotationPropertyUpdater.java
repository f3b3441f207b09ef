/*
 * Routes each changed React prop of a custom annotation to the matching setter on
 * MapCustomAnnotationManager, reading the value with the type and default that setter needs.
 * setProperty casts the generic manager and view, then passes them to applyProperty, which
 * switches on the prop name. getProperties reports the same 21 names with their JS-side types, and
 * every one of them has a case in the switch.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import android.view.View;

import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import java.util.HashMap;
import java.util.Map;

public class MapCustomAnnotationPropertyUpdater implements ViewManagerPropertyUpdater.ViewManagerSetter {

    public MapCustomAnnotationPropertyUpdater() {

    }

    @Override
    public void setProperty(ViewManager manager, View viewToUpdate, String name, ReactStylesDiffMap props) {
        // Both casts throw ClassCastException if this updater is paired with any other manager or
        // view class.
        applyProperty((MapCustomAnnotationManager) manager, (CustomAnnotationView) viewToUpdate, name, props);
    }

    public void applyProperty(MapCustomAnnotationManager manager, CustomAnnotationView v, String name, ReactStylesDiffMap props) {
        // A name with no case is silently ignored, so a new prop needs both a case here and an
        // entry in getProperties.
        switch (name) {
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
                // the prop is null, which leaves the view untransformed.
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
            case "animationType":
                // animationType and type are passed on as raw strings. On the view, any non-empty
                // animationType turns on the grow animation.
                manager.setAnimationType(v, props.getString(name));
                break;
            case "coordinate":
                // coordinate and anchor arrive as nested maps, and this switch does not inspect
                // them; their conversion is left to the manager.
                manager.setCoordinate(v, props.getMap(name));
                break;
            case "anchor":
                manager.setAnchor(v, props.getMap(name));
                break;
            case "type":
                manager.setType(v, props.getString(name));
                break;
        }

    }

    @Override
    public Map<String, String> getProperties() {
        // Each key must match a case label above exactly, and each value names the prop type that
        // is reported to React Native.
        Map<String, String> properties = new HashMap(21);
        properties.put("id", "String");
        properties.put("testID", "String");
        properties.put("renderToHardwareTextureAndroid", "boolean");
        properties.put("accessibilityLiveRegion", "String");
        properties.put("accessibilityComponentType", "String");
        properties.put("accessibilityLabel", "String");
        properties.put("importantForAccessibility", "String");
        properties.put("rotation", "number");
        properties.put("scaleX", "number");
        properties.put("scaleY", "number");
        properties.put("translateX", "number");
        properties.put("translateY", "number");
        properties.put("opacity", "number");
        properties.put("elevation", "number");
        properties.put("zIndex", "number");
        properties.put("transform", "Array");
        properties.put("backgroundColor", "Color");
        properties.put("animationType", "String");
        properties.put("coordinate", "Map");
        properties.put("type", "String");
        properties.put("anchor", "Map");
        return properties;
    }
}
