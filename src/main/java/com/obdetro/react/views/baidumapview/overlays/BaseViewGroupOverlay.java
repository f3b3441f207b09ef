/*
 * Binds an Android ViewGroup to one Baidu map Overlay. buildOverlayOptions describes the shape,
 * addToMap adds it and remembers the MapView, and redrawOverlay swaps the current Overlay for one
 * built from fresh options. The MapView and current Overlay are the shared state: redrawOverlay
 * does nothing until addToMap or setMapView has set the MapView. removeOverlay clears only the
 * Overlay, so a later redraw adds the shape back to the same map.
 */
package com.obdetro.react.views.baidumapview.overlays;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;

/**
 * 实现ViewGroup的Overlay
 */
public class BaseViewGroupOverlay extends ViewGroup implements IdentifiableOverlay{
    protected Context context;
    private MapView mapView = null;
    private String overlayId;

    private Overlay overlay = null;

    public MapView getMapView() {
        return mapView;
    }

    public void setMapView(MapView mapView) {
        this.mapView = mapView;
    }

    public BaseViewGroupOverlay(Context context) {
        super(context);
        this.context = context;
    }

    public BaseViewGroupOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public BaseViewGroupOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
    }

    /**
     * Left empty, so child views get no position from this group; the shape itself is drawn by the
     * map.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }

    public void addToMap(MapView mapView) {
        OverlayOptions overlayOptions = buildOverlayOptions();
        if (overlayOptions != null) {
            this.mapView = mapView;
            overlay = this.mapView.getMap().addOverlay(overlayOptions);
        }
    }

    public void removeOverlay() {
        if (overlay != null) {
            overlay.remove();
            overlay = null;
        }
    }

    /**
     * Returning null here makes addToMap and redrawOverlay skip all map work until an override
     * builds real options.
     */
    protected OverlayOptions buildOverlayOptions() {
        return null;
    }

    public synchronized void redrawOverlay() {
        if (mapView == null) {
            return;
        }
        OverlayOptions overlayOptions = buildOverlayOptions();
        // The old Overlay is removed only once new options exist, so a null build leaves the
        // current shape on the map.
        if (overlayOptions != null) {
            if (overlay != null) {
                overlay.remove();
            }
            overlay = mapView.getMap().addOverlay(overlayOptions);
        }
    }

    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        // Scales by the horizontal physical DPI over the 160 baseline: with xdpi 320, 10 dp gives
        // 20 px.
        int px = Math.round(dp * (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }

    @Override
    public String getOverlayId() {
        return this.overlayId;
    }

    public void setOverlayId(String overlayId) {
        this.overlayId = overlayId;
    }
}
