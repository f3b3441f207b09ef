/*
 * Applies React Native prop updates to a ZXingScannerView by matching each prop name to one
 * ZXingScannerViewManager setter. setProperty casts the generic manager and view to the scanner
 * types and hands off to applyProperty, which reads each value with the getter that matches its
 * type. The numeric and boolean getters take a fallback value, so a prop with no value resets to a
 * default. getProperties reports the same 21 names with their JavaScript types, so the names it
 * declares and the switch cases must stay in step.
 */
package com.obdetro.react.modules.qrcode.zxing;

import android.view.View;

import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import java.util.HashMap;
import java.util.Map;

public class ZXingScannerViewPropertySetter implements ViewManagerPropertyUpdater.ViewManagerSetter {

    @Override
    public void setProperty(ViewManager manager, View viewToUpdate, String name, ReactStylesDiffMap props) {
        // Throws ClassCastException if given any manager or view type other than the scanner pair.
        applyProperty((ZXingScannerViewManager) manager, (ZXingScannerView) viewToUpdate, name, props);
    }

    public void applyProperty(ZXingScannerViewManager manager, ZXingScannerView viewToUpdate, String name, ReactStylesDiffMap props) {
        // A name with no case is ignored; each name listed in getProperties has a case here.
        switch(name) {
            case "accessibilityComponentType":
                manager.setAccessibilityComponentType(viewToUpdate, props.getString(name));
                break;
            case "accessibilityLabel":
                manager.setAccessibilityLabel(viewToUpdate, props.getString(name));
                break;
            case "accessibilityLiveRegion":
                manager.setAccessibilityLiveRegion(viewToUpdate, props.getString(name));
                break;
            case "backgroundColor":
                // With no value, the background color falls back to 0.
                manager.setBackgroundColor(viewToUpdate, props.getInt(name, 0));
                break;
            case "cameraType":
                manager.setCameraType(viewToUpdate, props.getString(name));
                break;
            case "elevation":
                manager.setElevation(viewToUpdate, props.getFloat(name, 0));
                break;
            case "importantForAccessibility":
                manager.setImportantForAccessibility(viewToUpdate, props.getString(name));
                break;
            case "logoPosition":
                manager.setLogoPosition(viewToUpdate, props.getMap(name));
                break;
            case "opacity":
                // Opacity falls back to 1, fully opaque, when the prop has no value.
                manager.setOpacity(viewToUpdate, (float) props.getFloat(name, 1));
                break;
            case "renderToHardwareTextureAndroid":
                manager.setRenderToHardwareTexture(viewToUpdate, props.getBoolean(name, false));
                break;
            case "rotation":
                manager.setRotation(viewToUpdate, (float) props.getFloat(name, 0));
                break;
            case "scaleX":
                // Scale falls back to 1, not 0, so clearing the prop restores normal size.
                manager.setScaleX(viewToUpdate, (float) props.getFloat(name, 1));
                break;
            case "scaleY":
                manager.setScaleY(viewToUpdate, (float) props.getFloat(name, 1));
                break;
            case "scanArea":
                // getMap may return null, and the manager's setScanArea ignores a null map.
                manager.setScanArea(viewToUpdate, props.getMap(name));
                break;
            case "testID":
                manager.setTestId(viewToUpdate, props.getString(name));
                break;
            case "torchMode":
                // A null string reaches the manager, which leaves the torch unchanged.
                manager.setTorchMode(viewToUpdate, props.getString(name));
                break;
            case "transform":
                manager.setTransform(viewToUpdate, props.getArray(name));
                break;
            case "translateX":
                manager.setTranslateX(viewToUpdate, (float) props.getFloat(name, 0));
                break;
            case "translateY":
                manager.setTranslateY(viewToUpdate, (float) props.getFloat(name, 0));
                break;
            case "zIndex":
                manager.setZIndex(viewToUpdate, (float) props.getFloat(name, 0));
                break;
            case "zoomScaled":
                // A cleared zoomScaled is passed to the view as 0.
                manager.setZoomScaled(viewToUpdate, props.getDouble(name, 0));
                break;
        }
    }

    @Override
    public Map<String, String> getProperties() {
        // The capacity is the number of entries put below.
        Map<String, String> props = new HashMap<String, String>(21);
        // Each value is the JavaScript-side type for the prop: "String", "number", "boolean",
        // "Color", "Map" or "Array".
        props.put("accessibilityComponentType", "String");
        props.put("accessibilityLabel", "String");
        props.put("accessibilityLiveRegion", "String");
        props.put("backgroundColor", "Color");
        props.put("cameraType", "String");
        props.put("elevation", "number");
        props.put("importantForAccessibility", "String");
        props.put("logoPosition", "Map");
        props.put("opacity", "number");
        props.put("renderToHardwareTextureAndroid", "boolean");
        props.put("rotation", "number");
        props.put("scaleX", "number");
        props.put("scaleY", "number");
        props.put("scanArea", "Map");
        props.put("testID", "String");
        props.put("torchMode", "String");
        props.put("transform", "Array");
        props.put("translateX", "number");
        props.put("translateY", "number");
        props.put("zIndex", "number");
        props.put("zoomScaled", "number");
        return props;
    }
}
