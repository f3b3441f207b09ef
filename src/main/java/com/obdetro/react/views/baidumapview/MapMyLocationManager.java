package com.obdetro.react.views.baidumapview;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

/**
 * Exposes MapMyLocation to React as RNXMapMyLocation, with no props of its own.
 */
public class MapMyLocationManager extends SimpleViewManager<MapMyLocation> {

    public static final String REACT_CLASS = "RNXMapMyLocation";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected MapMyLocation createViewInstance(ThemedReactContext reactContext) {
        MapMyLocation view = new MapMyLocation(reactContext);

        return view;
    }


}
