/*
 * Holds a polyline's points and stroke style, and builds Baidu PolylineOptions from them when the
 * base overlay calls buildOverlayOptions. Coordinates arrive as a React array, are converted to
 * LatLng values, and then trigger redrawOverlay. The other setters only store values, which the
 * next build reads. Stroke opacity is merged into the stroke color only at build time.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import android.content.Context;
import android.util.AttributeSet;

import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.facebook.react.bridge.ReadableArray;
import com.obdetro.react.views.baidumapview.overlays.BaseViewOverlay;
import com.obdetro.react.views.baidumapview.utils.ColorUtils;
import com.obdetro.react.views.baidumapview.utils.TypeUtils;
import com.evsafen.sdk.utils.Logger;

import java.util.List;

public class MapOverlayItem extends BaseViewOverlay {
    private int strokeWidth;
    private int strokeColor;
    private double strokeOpacity;
    private int fillColor;
    private double fillOpacity;
    private boolean lineDash;
    private List<LatLng> coordinates;

    @Override
    public OverlayOptions buildOverlayOptions() {
        return buildPolylineOptions();
    }

    public MapOverlayItem(Context context) {
        super(context);
        // The default width of 5 is stored as is, not converted from dp. All three constructors
        // repeat the same defaults, so change them together.
        this.strokeWidth = 5;
        this.strokeColor = 16777215;
        this.strokeOpacity = 1.0;
        this.lineDash = false;
        this.fillColor = 0;
        this.fillOpacity = 1.0;
    }

    public MapOverlayItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.strokeWidth = 5;
        this.strokeColor = 16777215;
        this.strokeOpacity = 1.0;
        this.lineDash = false;
        this.fillColor = 0;
        this.fillOpacity = 1.0;
    }

    public MapOverlayItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.strokeWidth = 5;
        this.strokeColor = 16777215;
        this.strokeOpacity = 1.0;
        this.lineDash = false;
        this.fillColor = 0;
        this.fillOpacity = 1.0;
    }

    public void setCoordinates(ReadableArray coordinates) {
        // A null array clears the points, so the next build logs an error and returns null.
        this.coordinates = coordinates == null ? null : TypeUtils.toLatLngList(coordinates);
        this.redrawOverlay();
    }

    public void setStrokeColor(String hexColor) {
        // The color string is parsed right away, while the opacity is kept apart and combined only
        // when building.
        this.strokeColor = ColorUtils.parseHexColor(hexColor);
    }

    public void setFillColor(String fillColor) {
        this.fillColor = ColorUtils.parseHexColor(fillColor);
    }

    public void setStrokeOpacity(double strokeOpacity) {
        this.strokeOpacity = strokeOpacity;
    }

    public void setFillOpacity(double fillOpacity) {
        this.fillOpacity = fillOpacity;
    }

    public void setStrokeWidth(int strokeWidth) {
        // Widths set through this setter are converted from dp to pixels, unlike the constructor
        // default.
        this.strokeWidth = this.dpToPx(strokeWidth);
    }

    public void setIsLineDash(boolean lineDash) {
        this.lineDash = lineDash;
    }

    public PolylineOptions buildPolylineOptions() {
        PolylineOptions polylineOptions = null;
        // No coordinates or fewer than two points logs an error and
        // returns null, while exactly two is accepted.
        if (this.coordinates == null || this.coordinates.size() < 2) {
            Logger.error("MapPolyline", "MapPolyline must have more than two points");
        } else {
            // The stroke opacity is folded into the stroke color here, and lineDash chooses a
            // dotted line over a solid one.
            int colorWithOpacity = ColorUtils.toColorWithOpacity(this.strokeOpacity, this.strokeColor);
            polylineOptions = new PolylineOptions()
                    .points(this.coordinates)
                    .color(colorWithOpacity)
                    .width(this.strokeWidth)
                    .dottedLine(this.lineDash);
        }

        return polylineOptions;
    }
}
