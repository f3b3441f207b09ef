/*
 * Registers RNXMapPolygon and forwards its props to a PolygonOverlayView. Unlike the arc and
 * circle managers, coordinates reach the view as the raw JS array, so parsing of points happens in
 * the view.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

/**
 *
 * 多边形管理器<br/>
 *
 *
 */
public class MapPolygonManager extends SimpleViewManager<PolygonOverlayView> {

    public static final String REACT_CLASS = "RNXMapPolygon";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected PolygonOverlayView createViewInstance(ThemedReactContext reactContext) {
        PolygonOverlayView view = new PolygonOverlayView(reactContext);
        return view;
    }

    @ReactProp(name = "id")
    public void setId(PolygonOverlayView view, String id) {
    	view.setOverlayId(id);
    }

    @ReactProp(name = "coordinates")
    public void setCoordinates(PolygonOverlayView overlay, ReadableArray coordinateList) {
        // The ReadableArray is passed as received, including null when React clears the prop.
        overlay.setCoordinates(coordinateList);
    }

    @ReactProp(name = "strokeColor")
    public void setStrokeColor(PolygonOverlayView view, String value) {
    	view.setStrokeColor(value);
    }

    @ReactProp(name = "fillColor")
    public void setFillColor(PolygonOverlayView view, String value) {
    	view.setFillColor(value);
    }

    @ReactProp(name = "strokeOpacity")
    public void setStrokeOpacity(PolygonOverlayView view, double value) {
    	// Stroke and fill opacity are separate doubles, so either can change without touching the
    	// other.
    	view.setStrokeOpacity(value);
    }

    @ReactProp(name = "fillOpacity")
    public void setFillOpacity(PolygonOverlayView view, double value) {
    	view.setFillOpacity(value);
    }

    @ReactProp(name = "strokeWidth")
    public void setStrokeWidth(PolygonOverlayView view, int value) {
    	view.setStrokeWidth(value);
    }

}
