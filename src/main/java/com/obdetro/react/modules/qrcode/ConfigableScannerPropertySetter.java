/*
 * Routes props to setters in the same way as the Belritra setter, but for ConfigableScannerManger,
 * which receives the view as a plain ViewGroup. It handles 21 props instead of 22, because
 * showScanArea is absent from both the switch and the declared map. setProperty is the framework
 * entry point, applyProperty does the dispatch and getProperties lists what can be dispatched.
 * Adding a prop therefore needs a new case here, a new map entry and a matching setter on the
 * manager.
 */
package com.obdetro.react.modules.qrcode;

import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import java.util.HashMap;
import java.util.Map;

public class ConfigableScannerPropertySetter implements ViewManagerPropertyUpdater.ViewManagerSetter {
    @Override
    public void setProperty(ViewManager viewManager, View view, String name, ReactStylesDiffMap props) {
        // Both casts throw ClassCastException if this setter is paired with another manager class,
        // while the view only has to be some ViewGroup.
        applyProperty((ConfigableScannerManger) viewManager, (ViewGroup) view, name, props);
    }

    public void applyProperty(ConfigableScannerManger manager, ViewGroup reactViewGroup, String name, ReactStylesDiffMap props) {
        // A switch on a String compares with equals, so prop names are case-sensitive; an unknown
        // name does nothing and a null name throws NullPointerException.
        switch (name) {
            case "accessibilityComponentType":
                manager.setAccessibilityComponentType(reactViewGroup, props.getString(name));
                break;
            case "accessibilityLabel":
                manager.setAccessibilityLabel(reactViewGroup, props.getString(name));
                break;
            case "accessibilityLiveRegion":
                manager.setAccessibilityLiveRegion(reactViewGroup, props.getString(name));
                break;
            case "backgroundColor":
                // When a prop is unset, it arrives as null and the default argument is used: 0 for
                // colour, elevation, rotation, translation, zIndex and zoom, and false for the
                // boolean.
                manager.setBackgroundColor(reactViewGroup, props.getInt(name, 0));
                break;
            case "cameraType":
                manager.setCameraType(reactViewGroup, props.getString(name));
                break;
            case "elevation":
                manager.setElevation(reactViewGroup, props.getFloat(name, 0));
                break;
            case "importantForAccessibility":
                manager.setImportantForAccessibility(reactViewGroup, props.getString(name));
                break;
            case "logoPosition":
                manager.setLogoPosition(reactViewGroup, props.getMap(name));
                break;
            case "opacity":
                // A fallback of 1 keeps a cleared opacity fully visible, and scaleX and scaleY
                // below use 1 for the same reason of restoring identity.
                manager.setOpacity(reactViewGroup, props.getFloat(name, 1));
                break;
            case "renderToHardwareTextureAndroid":
                manager.setRenderToHardwareTexture(reactViewGroup, props.getBoolean(name, false));
                break;
            case "rotation":
                manager.setRotation(reactViewGroup, props.getFloat(name, 0));
                break;
            case "scaleX":
                manager.setScaleX(reactViewGroup, props.getFloat(name, 1));
                break;
            case "scaleY":
                manager.setScaleY(reactViewGroup, props.getFloat(name, 1));
                break;
            case "scanArea":
                // scanArea arrives as a map with no default, and the manager interprets its shape.
                manager.setScanArea(reactViewGroup, props.getMap(name));
                break;
            case "testID":
                manager.setTestId(reactViewGroup, props.getString(name));
                break;
            case "torchMode":
                manager.setTorchMode(reactViewGroup, props.getString(name));
                break;
            case "transform":
                manager.setTransform(reactViewGroup, props.getArray(name));
                break;
            case "translateX":
                manager.setTranslateX(reactViewGroup, props.getFloat(name, 0));
                break;
            case "translateY":
                manager.setTranslateY(reactViewGroup, props.getFloat(name, 0));
                break;
            case "zIndex":
                manager.setZIndex(reactViewGroup, props.getFloat(name, 0));
                break;
            case "zoomScaled":
                manager.setZoomScaled(reactViewGroup, props.getDouble(name, 0));
                break;
        }
    }

    @Override
    public Map<String, String> getProperties() {
        // Sized for its 21 entries; the key set must match the switch cases above exactly, or
        // props are either ignored or undeclared.
        Map<String, String> props = new HashMap<>(21);
        props.put("accessibilityComponentType", "String");
        props.put("accessibilityLabel", "String");
        props.put("accessibilityLiveRegion", "String");
        // backgroundColor is declared as Color but read with getInt, because colours are packed
        // ARGB ints.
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
