/*
 * Builds the options for a circle overlay on a Baidu map from stored center, radius, stroke and
 * fill values. The color setters parse hex strings into RGB ints, and opacities are kept apart
 * from the colors. createCircleOptions combines each color with its opacity, and
 * buildOverlayOptions returns its result. center stays null and radius stays 0 until they are set,
 * and both are passed on as they are.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import android.content.Context;
import android.util.AttributeSet;

import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.obdetro.react.views.baidumapview.overlays.BaseViewOverlay;
import com.obdetro.react.views.baidumapview.utils.ColorUtils;

public class CircleOverlayView extends BaseViewOverlay {

    private LatLng center;

    /**
     * An int passed unchanged to CircleOptions.radius. It defaults to 0.
     */
    private int radius;

    private int strokeWidth = 1;

    private int strokeColor = 0xFFFFFF;

    private double strokeOpacity = 1;

    /**
     * A value of 0 means no fill. createCircleOptions passes 0 through without applying
     * fillOpacity, so a parsed color of exactly 0 also stays 0.
     */
    private int fillColor = 0;

    private double fillOpacity = 1;

    @Override
    public OverlayOptions buildOverlayOptions() {
        // Builds new options from the current fields on every call. Nothing is cached.
        return createCircleOptions();
    }

    public CircleOverlayView(Context context) {
        super(context);
    }

    public CircleOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setStrokeColor(String strokeColor) {
        this.strokeColor = ColorUtils.parseHexColor(strokeColor);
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
        this.strokeWidth = strokeWidth;
    }

    // create options
    public CircleOptions createCircleOptions() {
        // The stroke is built first, and the argb variable is then reused for the fill color.
        int argb = ColorUtils.toColorWithOpacity(strokeOpacity, strokeColor);
        Stroke stroke = new Stroke(strokeWidth, argb);

        // Example: with fillColor 0, the fill is 0 whatever fillOpacity is set to. With any other
        // color, the opacity is merged in the same way as for the stroke.
        argb = fillColor == 0 ? 0 : ColorUtils.toColorWithOpacity(fillOpacity, fillColor);

        return new CircleOptions()
                .fillColor(argb)
                .stroke(stroke)
                .center(center)
                .radius(radius);
    }
}
