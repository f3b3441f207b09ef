/*
 * Ties a plain Android View to one Baidu map Overlay. buildOverlayOptions describes the shape,
 * addToMap adds it and stores the MapView, and redrawOverlay removes the previous Overlay before
 * adding one from fresh options. The stored MapView gates redrawing. removeOverlay clears only the
 * Overlay, so a redraw after removal puts the shape back on the same map.
 */
package com.obdetro.react.views.baidumapview.overlays;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.map.Overlay;
import com.baidu.mapapi.map.OverlayOptions;

public class BaseViewOverlay extends View implements IdentifiableOverlay{
    protected Context context;

    private MapView mapView = null;

    private Overlay overlay = null;

    private String overlayId;

    public MapView getMapView() {
        return mapView;
    }

    public void setMapView(MapView mapView) {
        this.mapView = mapView;
    }

    public BaseViewOverlay(Context context) {
        super(context);
        this.context = context;
    }

    public BaseViewOverlay(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    public BaseViewOverlay(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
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
     * A null result means nothing can be drawn yet; both add and redraw then leave the map
     * untouched.
     */
    protected OverlayOptions buildOverlayOptions() {
        return null;
    }

    /**
     * Synchronized on this view, so two redraws cannot interleave their remove and add steps and
     * leave two Overlays on the map.
     */
    public synchronized void redrawOverlay() {
        if (mapView == null) {
            return;
        }
        OverlayOptions overlayOptions = buildOverlayOptions();
        if (overlayOptions != null) {
            if (overlay != null) {
                overlay.remove();
            }
            overlay = mapView.getMap().addOverlay(overlayOptions);
        }
    }

    public int dpToPx(int dp) {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        // Divides xdpi by DENSITY_DEFAULT (160) and rounds: with xdpi 240, 3 dp becomes 4.5, which
        // rounds to 5 px.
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
