/*
 * Routes each property update for the picker view to the matching ReactPickerManager setter,
 * chosen by the property name. setProperty casts the generic manager and view to the picker types
 * and hands them to applyProperty. applyProperty reads each value with a typed getter and a
 * fallback default. getProperties lists the same twenty names with type labels, so the switch
 * cases and the map keys must be kept in step.
 */
package com.obdetro.react.views.picker.optionspicker;

import android.view.View;

import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;
import com.obdetro.react.views.picker.wheel.WheelView;

import java.util.HashMap;
import java.util.Map;

public class PickerPropertySetter implements ViewManagerPropertyUpdater.ViewManagerSetter {
    @Override
    public void setProperty(ViewManager manager, View view, String name, ReactStylesDiffMap value) {
        // The casts throw ClassCastException if this setter is ever paired with another manager or
        // view type.
        applyProperty((ReactPickerManager) manager, (WheelView) view, name, value);
    }

    public void applyProperty(final ReactPickerManager manager, final WheelView view, String name, ReactStylesDiffMap value) {
        // A name with no case here falls through the switch and is ignored without error.
        switch (name) {
            case "accessibilityComponentType": {
                manager.setAccessibilityComponentType(view, value.getString(name));
                break;
            }
            case "accessibilityLabel": {
                manager.setAccessibilityLabel(view, value.getString(name));
                break;
            }
            case "accessibilityLiveRegion": {
                manager.setAccessibilityLiveRegion(view, value.getString(name));
                break;
            }
            case "backgroundColor": {
                // A missing or null backgroundColor becomes 0, which the manager receives as a
                // normal int.
                manager.setBackgroundColor(view, value.getInt(name, 0));
                break;
            }
            case "color": {
                // null is checked explicitly because getInt with a default would turn a cleared
                // color into 0; this way setColor receives null.
                manager.setColor(view, value.isNull(name) ? null : value.getInt(name, 0));
                break;
            }
            case "cyclic": {
                manager.setIsCyclic(view, value.getBoolean(name, false));
                break;
            }
            case "elevation": {
                manager.setElevation(view, value.getFloat(name, 0));
                break;
            }
            case "importantForAccessibility": {
                manager.setImportantForAccessibility(view, value.getString(name));
                break;
            }
            case "opacity": {
                // opacity, scaleX and scaleY fall back to 1, while the other numeric props fall
                // back to 0, so a cleared value restores an unscaled, fully opaque view.
                manager.setOpacity(view, value.getFloat(name, 1));
                break;
            }
            case "renderToHardwareTextureAndroid": {
                manager.setRenderToHardwareTexture(view, value.getBoolean(name, false));
                break;
            }
            case "rotation": {
                manager.setRotation(view, value.getFloat(name, 0));
                break;
            }
            case "scaleX": {
                manager.setScaleX(view, value.getFloat(name, 1));
                break;
            }
            case "scaleY": {
                manager.setScaleY(view, value.getFloat(name, 1));
                break;
            }
            case "selected": {
                // A cleared selected prop moves the wheel back to item 0.
                manager.setCurrentItem(view, value.getInt(name, 0));
                break;
            }
            case "sound": {
                manager.setIsSound(view, value.getBoolean(name, false));
                break;
            }
            case "testID": {
                manager.setTestId(view, value.getString(name));
                break;
            }
            case "transform": {
                // The array is passed through as read, with no default.
                manager.setTransform(view, value.getArray(name));
                break;
            }
            case "translateX": {
                manager.setTranslateX(view, value.getFloat(name, 0));
                break;
            }
            case "translateY": {
                manager.setTranslateY(view, value.getFloat(name, 0));
                break;
            }
            case "zIndex": {
                manager.setZIndex(view, value.getFloat(name, 0));
                break;
            }
        }
    }

    @Override
    public Map<String, String> getProperties() {
        // The initial capacity equals the number of keys put below.
        final Map<String, String> propTypes = new HashMap<>(20);
        propTypes.put("accessibilityComponentType", "String");
        propTypes.put("accessibilityLabel", "String");
        propTypes.put("accessibilityLiveRegion", "String");
        // backgroundColor is labelled Color while color is labelled number, even though both reach
        // the manager as ints.
        propTypes.put("backgroundColor", "Color");
        propTypes.put("color", "number");
        propTypes.put("cyclic", "boolean");
        propTypes.put("elevation", "number");
        propTypes.put("importantForAccessibility", "String");
        propTypes.put("opacity", "number");
        propTypes.put("renderToHardwareTextureAndroid", "boolean");
        propTypes.put("rotation", "number");
        propTypes.put("scaleX", "number");
        propTypes.put("scaleY", "number");
        propTypes.put("selected", "number");
        propTypes.put("sound", "boolean");
        propTypes.put("testID", "String");
        propTypes.put("transform", "Array");
        propTypes.put("translateX", "number");
        propTypes.put("translateY", "number");
        propTypes.put("zIndex", "number");

        return propTypes;
    }
}
