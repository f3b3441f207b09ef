/*
 * Registers MapPinView with React as RNXMapPinView: each React element gets a new view, and the
 * label and maxLabelWidthPercentage props go straight to the view's setters as they arrive.
 */
package com.obdetro.react.views.baidumapview;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

/**
 * Exposes MapPinView to React as RNXMapPinView; label text and maximum label width are passed
 * straight to the view.
 */
public class MapPinViewManager extends SimpleViewManager<MapPinView> {

    public static final String REACT_CLASS = "RNXMapPinView";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected MapPinView createViewInstance(ThemedReactContext reactContext) {
        MapPinView view = new MapPinView(reactContext);

        return view;
    }

    @ReactProp(name = "label")
    public void setLabel(MapPinView view, String label) {
        view.setLabel(label);
    }

    @ReactProp(name = "maxLabelWidthPercentage")
    public void setMaxLabelWidthPercentage(MapPinView view, float maxLabelWidthPercentage) {
        view.setMaxLabelWidthPercentage(maxLabelWidthPercentage);
    }

    /**
     * Left empty, so any extra data from a shadow node is ignored.
     */
    @Override
    public void updateExtraData(MapPinView root, Object extraData) {
    }
}
