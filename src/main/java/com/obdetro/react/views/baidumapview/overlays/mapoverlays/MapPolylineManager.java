/*
 * Registers RNXMapPolyline and copies line props onto a MapOverlayItem. The coordinate array is
 * handed over unconverted, colours as strings, opacities as doubles, width as an int and the dash
 * setting as a boolean. TypeUtils.toPolyline fills the same setters from a plain JS object, so
 * both paths configure the item the same way.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

public class MapPolylineManager extends SimpleViewManager<MapOverlayItem> {
    public static final String REACT_CLASS = "RNXMapPolyline";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected MapOverlayItem createViewInstance(ThemedReactContext reactContext) {
        MapOverlayItem view = new MapOverlayItem(reactContext);
        return view;
    }

    @ReactProp(name = "id")
    public void setId(MapOverlayItem view, String id) {
        view.setOverlayId(id);
    }

    @ReactProp(name = "coordinates")
    public void setCoordinates(MapOverlayItem overlay, ReadableArray coordinates) {
        // Here the prop value itself is passed, whereas toPolyline passes only the first inner
        // array of its coordinates value.
        overlay.setCoordinates(coordinates);
    }

    @ReactProp(name = "strokeColor")
    public void setStrokeColor(MapOverlayItem view, String value) {
        view.setStrokeColor(value);
    }

    @ReactProp(name = "strokeOpacity")
    public void setStrokeOpacity(MapOverlayItem view, double value) {
        view.setStrokeOpacity(value);
    }

    @ReactProp(name = "strokeWidth")
    public void setStrokeWidth(MapOverlayItem view, int value) {
        view.setStrokeWidth(value);
    }

    @ReactProp(name = "fillColor")
    public void setFillColor(MapOverlayItem view, String value) {
        view.setFillColor(value);
    }

    @ReactProp(name = "fillOpacity")
    public void setFillOpacity(MapOverlayItem view, double value) {
        view.setFillOpacity(value);
    }

    @ReactProp(name = "lineDash")
    public void setLineDash(MapOverlayItem view, boolean value) {
        view.setIsLineDash(value);
    }
}
