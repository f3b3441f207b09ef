package com.obdetro.react.views.baidumapview;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

/**
 * Exposes MyLocationView to React as RNXMapMyLocation, with no props of its own.
 */
public class MapMyLocationManager extends SimpleViewManager<MyLocationView> {

    public static final String REACT_CLASS = "RNXMapMyLocation";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected MyLocationView createViewInstance(ThemedReactContext reactContext) {
        MyLocationView view = new MyLocationView(reactContext);

        return view;
    }


}
