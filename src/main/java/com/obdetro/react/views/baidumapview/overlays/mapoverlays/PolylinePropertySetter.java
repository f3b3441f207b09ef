/*
 * Connects the polyline overlay view to React Native's prop system. When React updates a prop,
 * setProperty narrows the generic manager and view types and hands the name and value to
 * applyProperty. applyProperty reads the value with the matching typed getter and passes it to the
 * setter of the same name on MapPolylineManager. getProperties reports the same 24 prop names with
 * their JavaScript type labels, so the two methods must be kept in step when a prop is added or
 * removed.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import android.view.View;

import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import java.util.HashMap;
import java.util.Map;

public class PolylinePropertySetter implements ViewManagerPropertyUpdater.ViewManagerSetter {

  @Override
  public void setProperty(ViewManager viewManager, View item, String name, ReactStylesDiffMap props) {
    // The casts throw ClassCastException if this setter is paired with any manager other than
    // MapPolylineManager, or with a view that is not a MapOverlayItem.
    applyProperty((MapPolylineManager) viewManager, (MapOverlayItem) item, name, props);
  }

  public void applyProperty(MapPolylineManager manager, MapOverlayItem view, String name, ReactStylesDiffMap props) {

    // Any name not listed here falls to the default branch and is ignored. For typed getters, the
    // second argument is the value used when the prop is absent or reset to null. For example, a
    // removed opacity gives 1, but a removed fillOpacity gives 0.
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
            manager.setCoordinates(view, props.getArray(name));
            break;

        case "elevation":
            manager.setElevation(view, props.getFloat(name, 0));
            break;

        case "fillColor":
            manager.setFillColor(view, props.getString(name));
            break;

        case "fillOpacity":
            manager.setFillOpacity(view, props.getDouble(name, 0));
            break;

        case "id":
            manager.setId(view, props.getString(name));
            break;

        case "importantForAccessibility":
            manager.setImportantForAccessibility(view, props.getString(name));
            break;

        case "lineDash":
            manager.setLineDash(view, props.getBoolean(name, false));
            break;

        case "opacity":
            // Opacity, scaleX and scaleY default to 1 rather than 0, so a reset restores full
            // visibility and unscaled size.
            manager.setOpacity(view, props.getFloat(name, 1));
            break;

        case "renderToHardwareTextureAndroid":
            // The JavaScript name renderToHardwareTextureAndroid maps to a manager setter whose
            // name drops the Android suffix.
            manager.setRenderToHardwareTexture(view, props.getBoolean(name, false));
            break;

        case "rotation":
            manager.setRotation(view, props.getFloat(name, 0));
            break;

        case "scaleX":
            manager.setScaleX(view, props.getFloat(name, 1));
            break;

        case "scaleY":
            manager.setScaleY(view, props.getFloat(name, 1));
            break;

        case "strokeColor":
            manager.setStrokeColor(view, props.getString(name));
            break;

        case "strokeOpacity":
            // A reset strokeOpacity passes 0, not 1.
            manager.setStrokeOpacity(view, props.getDouble(name, 0));
            break;

        case "strokeWidth":
            manager.setStrokeWidth(view, props.getInt(name, 0));
            break;

        case "testID":
            // The JavaScript key testID maps to setTestId, so the casing differs between the two
            // names.
            manager.setTestId(view, props.getString(name));
            break;

        case "transform":
            manager.setTransform(view, props.getArray(name));
            break;

        case "translateX":
            manager.setTranslateX(view, props.getFloat(name, 0));
            break;

        case "translateY":
            manager.setTranslateY(view, props.getFloat(name, 0));
            break;

        case "zIndex":
            manager.setZIndex(view, props.getFloat(name, 0));
            break;

        default:
            break;
    }
  }

  @Override
  public Map<String, String> getProperties() {
    // The initial capacity of 24 matches the number of entries put below. The values are type
    // labels such as String, Color, number, boolean and Array, not Java class names.
    Map<String, String> props = new HashMap<>(24);
    props.put("accessibilityComponentType", "String");
    props.put("accessibilityLabel", "String");
    props.put("accessibilityLiveRegion", "String");
    // backgroundColor is labelled Color even though applyProperty reads it as an int. fillColor
    // and strokeColor are labelled String.
    props.put("backgroundColor", "Color");
    props.put("coordinates", "Array");
    props.put("elevation", "number");
    props.put("fillColor", "String");
    props.put("fillOpacity", "number");
    props.put("id", "String");
    props.put("importantForAccessibility", "String");
    props.put("lineDash", "boolean");
    props.put("opacity", "number");
    props.put("renderToHardwareTextureAndroid", "boolean");
    props.put("rotation", "number");
    props.put("scaleX", "number");
    props.put("scaleY", "number");
    props.put("strokeColor", "String");
    props.put("strokeOpacity", "number");
    props.put("strokeWidth", "number");
    props.put("testID", "String");
    props.put("transform", "Array");
    props.put("translateX", "number");
    props.put("translateY", "number");
    props.put("zIndex", "number");
    return props;
  }
}
