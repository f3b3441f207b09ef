/*
 * Maps the RNXMapArcline component's props onto an ArcOverlayView. Style values are handed through
 * unchanged, and the coordinate array is turned into LatLng values before the view sees it.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import com.baidu.mapapi.model.LatLng;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;
import com.obdetro.react.views.baidumapview.utils.TypeUtils;

import java.util.List;

public class MapArcManager extends SimpleViewManager<ArcOverlayView> {
    private static final String REACT_CLASS = "RNXMapArcline";

    @Override
    public String getName() {
        return REACT_CLASS;
    }

    @Override
    protected ArcOverlayView createViewInstance(ThemedReactContext reactContext) {
        ArcOverlayView view = new ArcOverlayView(reactContext);
        return view;
    }

    @ReactProp(name = "id")
    public void setId(ArcOverlayView view, String id) {
        view.setOverlayId(id);
    }

    @ReactProp(name = "strokeColor")
    public void setStrokeColor(ArcOverlayView view, String value) {
        view.setStrokeColor(value);
    }

    @ReactProp(name = "strokeWidth")
    public void setStrokeWidth(ArcOverlayView view, int value) {
        // Stroke width arrives as an int prop and is forwarded with no pixel conversion here.
        view.setStrokeWidth(value);
    }

    @ReactProp(name = "strokeOpacity")
    public void setStrokeOpacity(ArcOverlayView view, double value) {
        view.setStrokeOpacity(value);
    }

    @ReactProp(name = "coordinates")
    public void setCoordinates(ArcOverlayView overlay, ReadableArray coordinates) {
        // A null array stays null. Otherwise, entries without latitude or longitude are dropped,
        // so three input points with one incomplete give a two-point list.
        List<LatLng> coordinateList = coordinates == null ? null : TypeUtils.toLatLngList(coordinates);
        overlay.setCoordinates(coordinateList);
    }

}
