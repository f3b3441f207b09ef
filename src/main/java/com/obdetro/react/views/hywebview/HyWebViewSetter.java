/*
 * Routes each prop update from JavaScript to the matching setter on HyWebViewManager by comparing
 * the prop name against a fixed list, so no reflection is needed. setProperty receives one prop
 * name plus the diff map, casts the manager and view, and hands them to applyProperty, which reads
 * the value with the getter that fits its type. getProperties returns the same 25 names, each with
 * a type tag. A prop added to one list but not the other is either never described to the
 * framework or silently ignored when it arrives.
 */
package com.obdetro.react.views.hywebview;

import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import java.util.HashMap;
import java.util.Map;

public class HyWebViewSetter implements ViewManagerPropertyUpdater.ViewManagerSetter {
    @Override
    public void setProperty(final ViewManager manager, final View view, final String name, final ReactStylesDiffMap value) {
        // The casts throw ClassCastException if this setter is used with any manager other than
        // HyWebViewManager or with a view that is not a ViewGroup.
        applyProperty((HyWebViewManager)manager, (ViewGroup)view,name,value);
    }

    /**
     * The second argument to getInt, getFloat and getBoolean is the value used when the prop
     * arrives as null, for example after it is removed on the JavaScript side. getString, getArray
     * and getMap have no default, so their setters can receive null.
     */
    public void applyProperty(HyWebViewManager manager, ViewGroup view, String name,ReactStylesDiffMap value) {
        switch (name) {
            case "accessibilityComponentType":
                manager.setAccessibilityComponentType(view, value.getString(name));
                break;
            case "accessibilityLabel":
                manager.setAccessibilityLabel(view, value.getString(name));
                break;
            case "accessibilityLiveRegion":
                manager.setAccessibilityLiveRegion(view, value.getString(name));
                break;
            case "backgroundColor":
                // A null colour becomes 0, which as an ARGB int is fully transparent.
                manager.setBackgroundColor(view, value.getInt(name, 0));
                break;
            case "domStorageEnabled":
                manager.setDomStorageEnabled(view, value.getBoolean(name, false));
                break;
            case "elevation":
                manager.setElevation(view, value.getFloat(name, 0));
                break;
            case "importantForAccessibility":
                manager.setImportantForAccessibility(view, value.getString(name));
                break;
            case "injectedJavaScript":
                manager.setInjectedJavaScript(view,value.getString(name));
                break;
            case "javaScriptEnabled":
                manager.setJavaScriptEnabled(view, value.getBoolean(name, false));
                break;
            case "mediaPlaybackRequiresUserAction":
                manager.setMediaPlaybackRequiresUserAction(view, value.getBoolean(name, false));
                break;
            case "opacity":
                // opacity, scaleX and scaleY fall back to 1 because that is their identity value.
                // Rotation, elevation, translation and zIndex fall back to 0 for the same reason.
                manager.setOpacity(view, value.getFloat(name, 1));
                break;
            case "registerHandlerNames":
                manager.setRegisterHandlerNames(view,value.getArray(name));
                break;
            // The JavaScript name keeps its Android suffix, but the manager method does not, so
            // the two names differ.
            case "renderToHardwareTextureAndroid":
                manager.setRenderToHardwareTexture(view, value.getBoolean(name, false));
                break;
            case "rotation":
                manager.setRotation(view, value.getFloat(name, 0));
                break;
            case "saveOffset":
                // Unlike the other cases, this calls saveOffset, not a set-prefixed method.
                manager.saveOffset(view,value.getBoolean(name,false));
                break;
            case "scaleX":
                manager.setScaleX(view, value.getFloat(name, 1));
                break;
            case "scaleY":
                manager.setScaleY(view, value.getFloat(name, 1));
                break;
            case "scalesPageToFit":
                manager.setScalesPageToFit(view, value.getBoolean(name, false));
                break;
            case "source":
                manager.setSource(view,value.getMap(name));
                break;
            case "testID":
                manager.setTestId(view, value.getString(name));
                break;
            case "transform":
                manager.setTransform(view, value.getArray(name));
                break;
            case "translateX":
                manager.setTranslateX(view, value.getFloat(name, 0));
                break;
            case "translateY":
                manager.setTranslateY(view, value.getFloat(name, 0));
                break;
            case "userAgent":
                manager.setUserAgent(view, value.getString(name));
                break;
            case "zIndex":
                manager.setZIndex(view, value.getFloat(name, 0));
                break;
            // Unknown prop names land here and are dropped without any error.
            default:
        }
    }

    @Override
    public Map<String, String> getProperties() {
        Map<String,String> map = new HashMap<String,String>(25);
        map.put("accessibilityComponentType","String");
        map.put("accessibilityLabel","String");
        map.put("accessibilityLiveRegion","String");
        // backgroundColor is read with getInt above but tagged "Color" here, so the tag describes
        // the JavaScript-side meaning, not the Java getter.
        map.put("backgroundColor","Color");
        map.put("domStorageEnabled","boolean");
        map.put("elevation","number");
        map.put("importantForAccessibility","String");
        map.put("injectedJavaScript","String");
        map.put("javaScriptEnabled","boolean");
        map.put("mediaPlaybackRequiresUserAction","boolean");
        map.put("opacity","number");
        // Arrays and maps are tagged "Array" and "Map" and reach the manager as ReadableArray and
        // ReadableMap objects.
        map.put("registerHandlerNames","Array");
        map.put("renderToHardwareTextureAndroid","boolean");
        map.put("rotation","number");
        map.put("saveOffset","boolean");
        map.put("scaleX","number");
        map.put("scaleY","number");
        map.put("scalesPageToFit","boolean");
        map.put("source","Map");
        map.put("testID","String");
        map.put("transform","Array");
        map.put("translateX","number");
        map.put("translateY","number");
        map.put("userAgent","String");
        map.put("zIndex","number");
        return map;
    }
}
