/*
 * Applies React props sent from JavaScript to a ReactTimePickerManager and reports the names and
 * types of the props it accepts. setProperty casts the generic manager and view to their concrete
 * types, then hands them to applyProperty. applyProperty dispatches on the prop name and reads
 * each value with a type-specific getter, so a change to one prop must be made in applyProperty
 * and in getProperties alike.
 */
package com.obdetro.react.views.picker.timepicker;

import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ViewManager;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import java.util.HashMap;
import java.util.Map;

public class ReactTimePickerPropertyUpdater implements ViewManagerPropertyUpdater.ViewManagerSetter {

  /**
   * The casts throw ClassCastException if this setter is paired with another manager or with a
   * view that is not a ViewGroup.
   */
  @Override
  public void setProperty(ViewManager n, View root, String name, ReactStylesDiffMap value) {
    applyProperty((ReactTimePickerManager)n,(ViewGroup)root,name,value);
  }

  /**
   * Names with no case are ignored; the second argument of each getter is the value passed when
   * the prop is absent or null, such as 1 for opacity and scale.
   */
  public void applyProperty(ReactTimePickerManager n, ViewGroup root, String name, ReactStylesDiffMap value) {
        switch (name) {
          case "accessibilityComponentType":
            n.setAccessibilityComponentType(root,value.getString("accessibilityComponentType"));
            break;
          case "accessibilityLabel":
            n.setAccessibilityLabel(root,value.getString("accessibilityLabel"));
            break;
          case "accessibilityLiveRegion":
            n.setAccessibilityLiveRegion(root,value.getString("accessibilityLiveRegion"));
            break;
          case "backgroundColor":
            n.setBackgroundColor(root,value.getInt("backgroundColor",0));
            break;
          case "cyclic":
            n.setCyclic(root,value.getBoolean("cyclic",false));
            break;
          // The JavaScript date prop feeds setPicker, and the next case maps mode to setType, so
          // prop names differ from setter names here.
          case "date":
            n.setPicker(root,value.getArray("date"));
            break;
          case "elevation":
            n.setElevation(root,value.getFloat("elevation",0));
            break;
          case "importantForAccessibility":
            n.setImportantForAccessibility(root,value.getString("importantForAccessibility"));
            break;
          case "maximumDate":
            n.setMaximumDate(root,value.getArray("maximumDate"));
            break;
          case "minimumDate":
            n.setMinimumDate(root,value.getArray("minimumDate"));
            break;
          case "minuteInterval":
            n.setMinuteInterval(root,value.getInt("minuteInterval",0));
            break;
          case "mode":
            n.setType(root,value.getString("mode"));
            break;
          case "opacity":
            n.setOpacity(root,(float)value.getFloat("opacity",1));
            break;
          case "renderToHardwareTextureAndroid":
            n.setRenderToHardwareTexture(root,value.getBoolean("renderToHardwareTextureAndroid",false));
            break;
          case "rotation":
            n.setRotation(root,value.getFloat("rotation",0));
            break;
          case "scaleX":
            n.setScaleX(root,value.getFloat("scaleX",1));
            break;
          case "scaleY":
            n.setScaleY(root,value.getFloat("scaleY",1));
            break;
          case "sound":
            n.setSound(root,value.getBoolean("sound",false));
            break;
          case "testID":
            n.setTestId(root,value.getString("testID"));
            break;
          case "textSize":
            n.setTextSize(root,value.getFloat("textSize",0));
            break;
          case "timeZoneOffsetInMinutes":
            n.setTimeZoneOffsetInMinutes(root,value.getInt("timeZoneOffsetInMinutes",0));
            break;
          case "transform":
            n.setTransform(root,value.getArray("transform"));
            break;
          case "translateX":
            n.setTranslateX(root,value.getFloat("translateX",0));
            break;
          case "translateY":
            n.setTranslateY(root,value.getFloat("translateY",0));
            break;
          case "zIndex":
            n.setZIndex(root,value.getFloat("zIndex",0));
            break;
        }
    }

  /**
   * Each of the 25 names in this map has a matching case in applyProperty; the values name the
   * JavaScript-side type expected for each prop.
   */
  @Override
  public Map<String, String> getProperties() {
        // The capacity matches the 25 entries added below.
        Map<String, String> props = new HashMap<>(25);
        props.put("accessibilityComponentType", "String");
        props.put("accessibilityLabel", "String");
        props.put("accessibilityLiveRegion", "String");
        props.put("backgroundColor", "Color");
        props.put("cyclic", "boolean");
        props.put("date", "Array");
        props.put("elevation", "number");
        props.put("importantForAccessibility", "String");
        props.put("maximumDate", "Array");
        props.put("minimumDate", "Array");
        props.put("minuteInterval", "number");
        props.put("mode", "String");
        props.put("opacity", "number");
        props.put("renderToHardwareTextureAndroid", "boolean");
        props.put("rotation", "number");
        props.put("scaleX", "number");
        props.put("scaleY", "number");
        props.put("sound", "boolean");
        props.put("testID", "String");
        props.put("textSize", "number");
        props.put("timeZoneOffsetInMinutes", "number");
        props.put("transform", "Array");
        props.put("translateX", "number");
        props.put("translateY", "number");
        props.put("zIndex", "number");
        return props;
    }

}
