/*
 * Routes layout style props from React to a switch shadow node. setProperty casts the generic node
 * to PReactSwitchManager.SwitchShadowNode, and applyProperty matches the prop name to a setter,
 * reading strings as they are, numbers with a fallback, and onLayout as a boolean. getProperties
 * declares the same prop names with their JavaScript type names, so both methods must be edited
 * together when a prop is added or removed.
 */
package com.obdetro.react.views.switchview;

import com.facebook.react.uimanager.ReactShadowNode;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ViewManagerPropertyUpdater;

import java.util.HashMap;
import java.util.Map;

/**
 * Applies layout style props to the switch's shadow node.
 */
public class SwitchStyleUpdater implements ViewManagerPropertyUpdater.ShadowNodeSetter {

  @Override
  public void setProperty(ReactShadowNode node, String name, ReactStylesDiffMap diffMap) {
    // Any node that is not a SwitchShadowNode makes this cast throw ClassCastException.
    applyProperty((PReactSwitchManager.SwitchShadowNode) node, name, diffMap);
  }

  public void applyProperty(PReactSwitchManager.SwitchShadowNode node, String name, ReactStylesDiffMap diffMap) {
    // Names not listed match no case and are ignored without error.
    switch (name) {
      case "alignItems":
        // String props reach the node unparsed, as the raw text sent from JavaScript.
        node.setAlignItems(diffMap.getString(name));
        break;
      case "alignSelf":
        node.setAlignSelf(diffMap.getString(name));
        break;
      // Border edges share one setter keyed by an index: 0 all edges, 1 left, 2 right, 3 top, 4
      // bottom.
      case "borderBottomWidth":
        // NaN is the fallback handed to getFloat for every numeric prop except flex, so a missing
        // number reaches the node as NaN.
        node.setBorderWidths(4,diffMap.getFloat(name, Float.NaN));
        break;
      case "borderLeftWidth":
        node.setBorderWidths(1,diffMap.getFloat(name, Float.NaN));
        break;
      case "borderRightWidth":
        node.setBorderWidths(2,diffMap.getFloat(name, Float.NaN));
        break;
      case "borderTopWidth":
        node.setBorderWidths(3,diffMap.getFloat(name, Float.NaN));
        break;
      case "borderWidth":
        node.setBorderWidths(0,diffMap.getFloat(name, Float.NaN));
        break;
      case "bottom":
        node.setBottom(diffMap.getFloat(name, Float.NaN));
        break;
      case "flex":
        // flex alone falls back to 0 rather than NaN.
        node.setFlex(diffMap.getFloat(name, 0f));
        break;
      case "flexDirection":
        node.setFlexDirection(diffMap.getString(name));
        break;
      case "flexWrap":
        node.setFlexWrap(diffMap.getString(name));
        break;
      case "height":
        node.setHeight(diffMap.getFloat(name, Float.NaN));
        break;
      case "justifyContent":
        node.setJustifyContent(diffMap.getString(name));
        break;
      case "left":
        node.setLeft(diffMap.getFloat(name, Float.NaN));
        break;
      // Margins use indexes 0 all, 1 vertical, 2 horizontal, 3 left, 4 right, 5 top, 6 bottom; the
      // padding cases below use the same numbering.
      case "margin":
        node.setMargins(0, diffMap.getFloat(name, Float.NaN));
        break;
      case "marginBottom":
        node.setMargins(6, diffMap.getFloat(name, Float.NaN));
        break;
      case "marginHorizontal":
        node.setMargins(2, diffMap.getFloat(name, Float.NaN));
        break;
      case "marginLeft":
        node.setMargins(3, diffMap.getFloat(name, Float.NaN));
        break;
      case "marginRight":
        node.setMargins(4, diffMap.getFloat(name, Float.NaN));
        break;
      case "marginTop":
        node.setMargins(5, diffMap.getFloat(name, Float.NaN));
        break;
      case "marginVertical":
        node.setMargins(1, diffMap.getFloat(name, Float.NaN));
        break;
      case "maxHeight":
        node.setMaxHeight(diffMap.getFloat(name, Float.NaN));
        break;
      case "maxWidth":
        node.setMaxWidth(diffMap.getFloat(name, Float.NaN));
        break;
      case "minHeight":
        node.setMinHeight(diffMap.getFloat(name, Float.NaN));
        break;
      case "minWidth":
        node.setMinWidth(diffMap.getFloat(name, Float.NaN));
        break;
      case "onLayout":
        // Read as a flag that falls back to false, so layout notifications stay off unless the
        // prop is set true.
        node.setShouldNotifyOnLayout(diffMap.getBoolean(name, false));
        break;
      case "padding":
        node.setPaddings(0, diffMap.getFloat(name, Float.NaN));
        break;
      case "paddingBottom":
        node.setPaddings(6, diffMap.getFloat(name, Float.NaN));
        break;
      case "paddingHorizontal":
        node.setPaddings(2, diffMap.getFloat(name, Float.NaN));
        break;
      case "paddingLeft":
        node.setPaddings(3, diffMap.getFloat(name, Float.NaN));
        break;
      case "paddingRight":
        node.setPaddings(4, diffMap.getFloat(name, Float.NaN));
        break;
      case "paddingTop":
        node.setPaddings(5, diffMap.getFloat(name, Float.NaN));
        break;
      case "paddingVertical":
        node.setPaddings(1, diffMap.getFloat(name, Float.NaN));
        break;
      case "position":
        node.setPosition(diffMap.getString(name));
        break;
      case "right":
        node.setRight(diffMap.getFloat(name, Float.NaN));
        break;
      case "top":
        node.setTop(diffMap.getFloat(name, Float.NaN));
        break;
      case "width":
        node.setWidth(diffMap.getFloat(name, Float.NaN));
        break;
    }
  }

  @Override
  public Map<String, String> getProperties() {
    // The capacity 2 * 18 + 1 is 37 and is only a starting size; HashMap enlarges itself as the
    // entries are added.
    Map<String, String> props = new HashMap<>(2 * 18 + 1);
    // Type names are plain strings, "String", "number" and "boolean", matching how applyProperty
    // reads each prop.
    props.put("alignItems", "String");
    props.put("alignSelf", "String");
    props.put("borderBottomWidth", "number");
    props.put("borderLeftWidth", "number");
    props.put("borderRightWidth", "number");
    props.put("borderTopWidth", "number");
    props.put("borderWidth", "number");
    props.put("bottom", "number");
    props.put("flex", "number");
    props.put("flexDirection", "String");
    props.put("flexWrap", "String");
    props.put("height", "number");
    props.put("justifyContent", "String");
    props.put("left", "number");
    props.put("margin", "number");
    props.put("marginBottom", "number");
    props.put("marginHorizontal", "number");
    props.put("marginLeft", "number");
    props.put("marginRight", "number");
    props.put("marginTop", "number");
    props.put("marginVertical", "number");
    props.put("maxHeight", "number");
    props.put("maxWidth", "number");
    props.put("minHeight", "number");
    props.put("minWidth", "number");
    // onLayout is the only boolean entry, matching the getBoolean call in applyProperty.
    props.put("onLayout", "boolean");
    props.put("padding", "number");
    props.put("paddingBottom", "number");
    props.put("paddingHorizontal", "number");
    props.put("paddingLeft", "number");
    props.put("paddingRight", "number");
    props.put("paddingTop", "number");
    props.put("paddingVertical", "number");
    props.put("position", "String");
    props.put("right", "number");
    props.put("top", "number");
    props.put("width", "number");
    // A new map is built on each call, so one caller's changes never reach another's copy.
    return props;
  }

}
