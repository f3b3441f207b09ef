package com.obdetro.react.views.baidumapview;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

/**
 * Exposes LabelView to React as RNXMapPinView; label text and maximum label width are passed
 * straight to the view.
 */
public class MapPinViewManager extends SimpleViewManager<LabelView> {

    public static final String REACT_CLASS = "RNXMapPinView";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected LabelView createViewInstance(ThemedReactContext reactContext) {
        LabelView view = new LabelView(reactContext);

        return view;
    }

    @ReactProp(name = "label")
    public void setLabel(LabelView view, String label) {
        view.setLabel(label);
    }

    @ReactProp(name = "maxLabelWidthPercentage")
    public void setMaxLabelWidthPercentage(LabelView view, float maxLabelWidthPercentage) {
        view.setMaxLabelWidthPercentage(maxLabelWidthPercentage);
    }

    @Override
    public void updateExtraData(LabelView root, Object extraData) {
    }
}
