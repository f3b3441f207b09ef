/*
 * Holds a polygon's vertices, stroke and fill style, and builds Baidu PolygonOptions from them
 * when the base overlay calls buildOverlayOptions. The setters only store values. Both opacities
 * are merged into their colors at build time, and a build needs at least three vertices to produce
 * options.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import android.content.Context;
import android.util.AttributeSet;

import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.PolygonOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.facebook.react.bridge.ReadableArray;
import com.obdetro.react.views.baidumapview.overlays.BaseViewOverlay;
import com.obdetro.react.views.baidumapview.utils.ColorUtils;
import com.obdetro.react.views.baidumapview.utils.TypeUtils;
import com.evsafen.sdk.utils.Logger;

import java.util.List;

public class PolygonOverlayView extends BaseViewOverlay {
    private int strokeWidth;
    private int strokeColor;
    private double strokeOpacity;
    private int fillColor;
    private double fillOpacity;
    private List<LatLng> coordinates;

    @Override
    public OverlayOptions buildOverlayOptions() {
        return buildPolygonOptions();
    }

    public PolygonOverlayView(Context context) {
        super(context);
        // All three constructors repeat these defaults, so change them together.
        this.strokeWidth = 1;
        this.strokeColor = 16777215;
        this.strokeOpacity = 1.0;
        this.fillColor = 0;
        this.fillOpacity = 1.0;
    }

    public PolygonOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.strokeWidth = 1;
        this.strokeColor = 16777215;
        this.strokeOpacity = 1.0;
        this.fillColor = 0;
        this.fillOpacity = 1.0;
    }

    public PolygonOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.strokeWidth = 1;
        this.strokeColor = 16777215;
        this.strokeOpacity = 1.0;
        this.fillColor = 0;
        this.fillOpacity = 1.0;
    }

    public void setCoordinates(ReadableArray coordinates) {
        // The converted list is stored without a redraw being requested here, so new vertices show
        // at the next build; null clears them.
        this.coordinates = coordinates == null ? null : TypeUtils.toLatLngList(coordinates);
    }

    public void setStrokeColor(String hexColor) {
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
        // The width is stored exactly as given, with no dp conversion, unlike the polyline
        // overlay.
        this.strokeWidth = strokeWidth;
    }

    public PolygonOptions buildPolygonOptions() {
        PolygonOptions polygonOptions = null;
        // No coordinates or fewer than three points logs an error and
        // returns null, while exactly three is accepted.
        if (this.coordinates == null || this.coordinates.size() < 3) {
            Logger.error("MapPolygon", "MapPolygon must have more than three points");
        } else {
            int colorWithOpacity = ColorUtils.toColorWithOpacity(this.strokeOpacity, this.strokeColor);
            // The Stroke receives the merged stroke color before the same variable is reused for
            // the fill.
            Stroke stroke = new Stroke(this.strokeWidth, colorWithOpacity);
            // A fill color of 0 stays 0 whatever the fill opacity is; any other color has its fill
            // opacity merged in.
            colorWithOpacity = this.fillColor == 0 ? 0 : ColorUtils.toColorWithOpacity(this.fillOpacity, this.fillColor);
            polygonOptions = new PolygonOptions().points(this.coordinates).fillColor(colorWithOpacity).stroke(stroke);
        }

        return polygonOptions;
    }
}
