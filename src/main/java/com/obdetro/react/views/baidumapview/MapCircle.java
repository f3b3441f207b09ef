/*
 * A circle overlay whose options() builds Baidu CircleOptions from center, radius, stroke width
 * and two colours. Each colour's alpha is replaced by its own opacity only when options are built,
 * so the setters can run in any order.
 */
package com.obdetro.react.views.baidumapview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.baidu.mapapi.map.CircleOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;

public class MapCircle extends MapOverlay {

    private int strokeWidth = 1;
    private int strokeColor = Color.TRANSPARENT;
    /**
     * Opacity as an alpha value from 0 to 255; 255 keeps the colour fully opaque.
     */
    private int strokeOpacity = 255;
    private int fillColor = Color.TRANSPARENT;
    private int fillOpacity = 255;
    private LatLng center;
    private int radius;

    public MapCircle(Context context) {
        super(context);
    }

    public MapCircle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapCircle(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCenter(LatLng latLng) {
        this.center = latLng;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setStrokeColor(String color) {
        // Color.parseColor throws IllegalArgumentException for a string it cannot parse.
        strokeColor = Color.parseColor(color);
    }

    public void setFillColor(String color) {
        fillColor =  Color.parseColor(color);
    }

    public void setStrokeOpacity(double opacity) {
        // Fractional opacity is scaled to 0–255 with truncation; for example, 0.5 gives 127.
        strokeOpacity = (int) (255 * opacity);
    }

    public void setFillOpacity(double opacity) {
        fillOpacity = (int) (255 * opacity);
    }

    public void setStrokeWidth(int w) {
        strokeWidth = w;
    }

    @Override
    public CircleOptions options() {
        int strokeColor = this.strokeColor;
        // opacity replaces the alpha channel of the color
        if (strokeColor != Color.TRANSPARENT) {
            // Only the exact value 0 is left alone. For example, red 0xFFFF0000 with opacity 127
            // becomes 0x7FFF0000.
            strokeColor = strokeOpacity << 24 | (strokeColor & 0x00FFFFFF);
        }
        Stroke stroke = new Stroke(strokeWidth, strokeColor);

        int fillColor = this.fillColor;

        if (fillColor != Color.TRANSPARENT) {
            fillColor = fillOpacity << 24 | (fillColor & 0x00FFFFFF);
        }

        CircleOptions options = new CircleOptions()
                .fillColor(fillColor)
                .stroke(stroke)
                .center(center)
                .radius(radius);

        return options;
    }
}
