/*
 * Routes each React prop on a MapAnnotation to the matching MapAnnotationManager setter. Each
 * value is read from the diff map with an accessor for its type and a default used when the value
 * is null. getProperties reports the same 25 prop names, each with a type label. A prop has to be
 * listed in both places to be both declared and applied.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import android.view.View;

import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import java.util.HashMap;
import java.util.Map;

public class MapAnnotationSetter implements ViewManagerPropertyUpdater.ViewManagerSetter {
    @Override
    public void setProperty(ViewManager manager, View view, String name, ReactStylesDiffMap props) {
        // Both casts throw ClassCastException if the setter is paired with any other manager or
        // view type.
        applyProperty((MapAnnotationManager) manager, (MapAnnotation) view, name, props);
    }

    public void applyProperty(MapAnnotationManager manager, MapAnnotation view, String name, ReactStylesDiffMap props) {
        // The switch compares strings. A name not listed here falls through to default and is
        // ignored.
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
            case "anchor":
                manager.setAnchor(view, props.getMap(name));
                break;
            case "animationType":
                manager.setAnimationType(view, props.getString(name));
                break;
            case "backgroundColor":
                // A null value applies the default given here: 0 for backgroundColor.
                manager.setBackgroundColor(view, props.getInt(name, 0));
                break;
            case "centerOffset":
                manager.setCenterOffset(view, props.getMap(name));
                break;
            case "coordinate":
                manager.setCoordinate(view, props.getMap(name));
                break;
            case "disable":
                // A null value sets disable to false, which again shows the enabled store icon.
                manager.setDisable(view, props.getBoolean(name, false));
                break;
            case "elevation":
                manager.setElevation(view, props.getFloat(name, 0.0f));
                break;
            case "id":
                manager.setId(view, props.getString(name));
                break;
            case "imageSize":
                manager.setImageSize(view, props.getMap(name));
                break;
            case "imageSrc":
                manager.setImageSrc(view, props.getMap(name));
                break;
            case "importantForAccessibility":
                manager.setImportantForAccessibility(view, props.getString(name));
                break;
            case "opacity":
                // opacity, scaleX and scaleY default to 1.0. The other numeric props default to 0.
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
            case "testID":
                manager.setTestId(view, props.getString(name));
                break;
            case "title":
                manager.setTitle(view, props.getString(name));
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
                // Read as a float. The manager receives it in that form.
                manager.setZIndex(view, props.getFloat(name, 0.0f));
                break;
            // Unknown names do nothing, so a misspelled prop is dropped without notice.
            default:
                break;
        }
    }

    @Override
    public Map<String, String> getProperties() {
        // The initial capacity matches the 25 entries. The values are type labels, not Java types.
        Map<String, String> map = new HashMap<>(25);
        map.put("accessibilityComponentType", "String");
        map.put("accessibilityLabel", "String");
        map.put("accessibilityLiveRegion", "String");
        map.put("anchor", "Map");
        map.put("animationType", "String");
        map.put("backgroundColor", "Color");
        map.put("centerOffset", "Map");
        map.put("coordinate", "Map");
        map.put("disable", "boolean");
        map.put("elevation", "number");
        map.put("id", "String");
        map.put("imageSize", "Map");
        map.put("imageSrc", "Map");
        map.put("importantForAccessibility", "String");
        map.put("opacity", "number");
        map.put("renderToHardwareTextureAndroid", "boolean");
        map.put("rotation", "number");
        map.put("scaleX", "number");
        map.put("scaleY", "number");
        map.put("testID", "String");
        map.put("title", "String");
        map.put("transform", "Array");
        map.put("translateX", "number");
        map.put("translateY", "number");
        map.put("zIndex", "number");
        // Each key must match a case in applyProperty; a key listed only here is declared but
        // never applied.
        return map;
    }
}
