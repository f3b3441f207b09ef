/*
 * Exposes a circle overlay to React Native as RNXMapCircle. Colour strings, opacities, stroke
 * width, centre and radius are forwarded to a CircleOverlayView; only the centre is converted,
 * from a JS map to a LatLng.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import com.baidu.mapapi.model.LatLng;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.obdetro.react.views.baidumapview.utils.TypeUtils;

public class MapCircleManager extends SimpleViewManager<CircleOverlayView> {
    public static final String REACT_CLASS = "RNXMapCircle";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected CircleOverlayView createViewInstance(ThemedReactContext reactContext) {
        CircleOverlayView view = new CircleOverlayView(reactContext);
        return view;
    }

    @ReactProp(name = "id")
    public void setId(CircleOverlayView view, String id) {
        view.setOverlayId(id);
    }

    @ReactProp(name = "strokeColor")
    public void setStrokeColor(CircleOverlayView view, String value) {
        view.setStrokeColor(value);
    }

    @ReactProp(name = "fillColor")
    public void setFillColor(CircleOverlayView view, String value) {
        view.setFillColor(value);
    }

    /**
     * Stroke and fill opacity are separate doubles, so either can change without touching the
     * other.
     */
    @ReactProp(name = "strokeOpacity")
    public void setStrokeOpacity(CircleOverlayView view, double value) {
        view.setStrokeOpacity(value);
    }

    @ReactProp(name = "fillOpacity")
    public void setFillOpacity(CircleOverlayView view, double value) {
        view.setFillOpacity(value);
    }

    @ReactProp(name = "strokeWidth")
    public void setStrokeWidth(CircleOverlayView view, int value) {
        view.setStrokeWidth(value);
    }
    @ReactProp(name = "center")
    public void setCenter(CircleOverlayView view, ReadableMap value) {
        // A centre missing either key becomes null and still reaches the view.
        LatLng center = TypeUtils.toLatLng(value);
        view.setCenter(center);
    }
    @ReactProp(name = "radius")
    public void setRadius(CircleOverlayView view, int value) {
        // The radius is received as an int and forwarded unchanged.
        view.setRadius(value);
    }
}
