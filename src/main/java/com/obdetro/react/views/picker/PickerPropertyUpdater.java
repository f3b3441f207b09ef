/*
 * Applies React style props to a PickerShadowNode, and reports which props it accepts. React
 * Native calls setProperty with each changed prop name. The switch reads the value from the diff
 * map, using a per-prop default for missing or null values, and calls the matching layout setter
 * on the node. getProperties lists the same 39 names with their JS types, so the two lists must be
 * changed together.
 */
package com.obdetro.react.views.picker;

import com.facebook.react.uimanager.ReactShadowNode;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import java.util.HashMap;
import java.util.Map;

public class PickerPropertyUpdater implements ViewManagerPropertyUpdater.ShadowNodeSetter {
    @Override
    public void setProperty(ReactShadowNode s, String name, ReactStylesDiffMap props) {
        setShadowProperty((PickerShadowNode) s, name, props);
    }

    /**
     * Names with no case are ignored. The numeric first argument of the border, margin and padding
     * setters picks a spacing slot.
     */
    public void setShadowProperty(PickerShadowNode s, String name, ReactStylesDiffMap props) {
        switch(name) {
            case "alignItems":
                s.setAlignItems(props.getString(name));
                break;
            case "alignSelf":
                s.setAlignSelf(props.getString(name));
                break;
            case "borderBottomWidth":
                // Border slot numbers differ from margin and padding slot numbers for the same
                // edge: bottom is 4 here but 6 for margin and padding. The tables must not be
                // copied across.
                s.setBorderWidths(4, props.getFloat(name, Float.NaN));
                break;
            case "borderLeftWidth":
                s.setBorderWidths(1, props.getFloat(name, Float.NaN));
                break;
            case "borderRightWidth":
                s.setBorderWidths(2, props.getFloat(name, Float.NaN));
                break;
            case "borderTopWidth":
                s.setBorderWidths(3, props.getFloat(name, Float.NaN));
                break;
            case "borderWidth":
                s.setBorderWidths(0, props.getFloat(name, Float.NaN));
                break;
            case "bottom":
                s.setBottom(props.getFloat(name, Float.NaN));
                break;
            case "flex":
                // flex defaults to 0, not NaN, so a cleared flex resets to zero.
                s.setFlex(props.getFloat(name, 0));
                break;
            case "flexDirection":
                s.setFlexDirection(props.getString(name));
                break;
            case "flexWrap":
                s.setFlexWrap(props.getString(name));
                break;
            case "fontSize":
                // The -1.0F default matches the defaultFloat on PickerShadowNode.setFontSize,
                // which converts it to pixels.
                s.setFontSize(props.getFloat(name, -1.0F));
                break;
            case "height":
                s.setHeight(props.getFloat(name, Float.NaN));
                break;
            case "items":
                // A null array leaves the node's current adapter unchanged, because setItems
                // ignores null.
                s.setItems(props.getArray(name));
                break;
            case "justifyContent":
                s.setJustifyContent(props.getString(name));
                break;
            case "left":
                s.setLeft(props.getFloat(name, Float.NaN));
                break;
            case "margin":
                // margin and padding use the same slot numbers: 0 for all sides, 1 for vertical, 2
                // for horizontal, then 3 to 6 for left, right, top and bottom.
                s.setMargins(0, props.getFloat(name, Float.NaN));
                break;
            case "marginBottom":
                s.setMargins(6, props.getFloat(name, Float.NaN));
                break;
            case "marginHorizontal":
                s.setMargins(2, props.getFloat(name, Float.NaN));
                break;
            case "marginLeft":
                s.setMargins(3, props.getFloat(name, Float.NaN));
                break;
            case "marginRight":
                s.setMargins(4, props.getFloat(name, Float.NaN));
                break;
            case "marginTop":
                s.setMargins(5, props.getFloat(name, Float.NaN));
                break;
            case "marginVertical":
                s.setMargins(1, props.getFloat(name, Float.NaN));
                break;
            case "maxHeight":
                s.setMaxHeight(props.getFloat(name, Float.NaN));
                break;
            case "maxWidth":
                s.setMaxWidth(props.getFloat(name, Float.NaN));
                break;
            case "minHeight":
                s.setMinHeight(props.getFloat(name, Float.NaN));
                break;
            case "minWidth":
                s.setMinWidth(props.getFloat(name, Float.NaN));
                break;
            case "onLayout":
                // onLayout is read as a boolean that turns layout notifications on or off. It is
                // not treated as a handler.
                s.setShouldNotifyOnLayout(props.getBoolean(name, false));
                break;
            case "padding":
                s.setPaddings(0, props.getFloat(name, Float.NaN));
                break;
            case "paddingBottom":
                s.setPaddings(6, props.getFloat(name, Float.NaN));
                break;
            case "paddingHorizontal":
                s.setPaddings(2, props.getFloat(name, Float.NaN));
                break;
            case "paddingLeft":
                s.setPaddings(3, props.getFloat(name, Float.NaN));
                break;
            case "paddingRight":
                s.setPaddings(4, props.getFloat(name, Float.NaN));
                break;
            case "paddingTop":
                s.setPaddings(5, props.getFloat(name, Float.NaN));
                break;
            case "paddingVertical":
                s.setPaddings(1, props.getFloat(name, Float.NaN));
                break;
            case "position":
                s.setPosition(props.getString(name));
                break;
            case "right":
                s.setRight(props.getFloat(name, Float.NaN));
                break;
            case "top":
                s.setTop(props.getFloat(name, Float.NaN));
                break;
            case "width":
                s.setWidth(props.getFloat(name, Float.NaN));
                break;
        }
    }

    @Override
    public Map<String, String> getProperties() {
        // The capacity of 39 equals the number of entries. The type strings are reported as
        // written, with the mixed case of String, number, Array and boolean.
        Map<String, String> map = new HashMap<>(39);
        map.put("alignItems", "String");
        map.put("alignSelf", "String");
        map.put("borderBottomWidth", "number");
        map.put("borderLeftWidth", "number");
        map.put("borderRightWidth", "number");
        map.put("borderTopWidth", "number");
        map.put("borderWidth", "number");
        map.put("bottom", "number");
        map.put("flex", "number");
        map.put("flexDirection", "String");
        map.put("flexWrap", "String");
        map.put("fontSize", "number");
        map.put("height", "number");
        map.put("items", "Array");
        map.put("justifyContent", "String");
        map.put("left", "number");
        map.put("margin", "number");
        map.put("marginBottom", "number");
        map.put("marginHorizontal", "number");
        map.put("marginLeft", "number");
        map.put("marginRight", "number");
        map.put("marginTop", "number");
        map.put("marginVertical", "number");
        map.put("maxHeight", "number");
        map.put("maxWidth", "number");
        map.put("minHeight", "number");
        map.put("minWidth", "number");
        map.put("onLayout", "boolean");
        map.put("padding", "number");
        map.put("paddingBottom", "number");
        map.put("paddingHorizontal", "number");
        map.put("paddingLeft", "number");
        map.put("paddingRight", "number");
        map.put("paddingTop", "number");
        map.put("paddingVertical", "number");
        map.put("position", "String");
        map.put("right", "number");
        map.put("top", "number");
        map.put("width", "number");
        return map;
    }
}
