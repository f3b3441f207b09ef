/*
 * Builds a Baidu PolylineOptions from coordinates, a stroke colour with a separate opacity, and a
 * width, for MapOverlay to add to the map.
 */
package com.obdetro.react.views.baidumapview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.baidu.mapapi.map.PolylineOptions;
import com.baidu.mapapi.model.LatLng;
import com.facebook.react.bridge.ReadableArray;
import com.obdetro.react.views.baidumapview.utils.TypeUtils;

import java.util.List;

public class MapPolyline extends MapOverlay {
    private List<LatLng> points;
    private int strokeWidth = 5;
    private int strokeColor = Color.TRANSPARENT;
    private int strokeOpacity = 0xFF;
    private int fillColor = Color.TRANSPARENT;
    private int fillOpacity = 0xFF;


    public MapPolyline(Context context) {
        super(context);
    }

    public MapPolyline(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapPolyline(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCoordinates(ReadableArray coordinates){
        this.points = TypeUtils.toLatLngList(coordinates);
    }

    public void setStrokeColor(String strokeColor){
        this.strokeColor = Color.parseColor(strokeColor);
    }

    public void setFillColor(String fillColor){
        this.fillColor = Color.parseColor(fillColor);
    }

    public void setStrokeOpacity(double strokeOpacity){
        this.strokeOpacity = (int)(255 * strokeOpacity);
    }

    public void setFillOpacity(double fillOpacity){
        this.fillOpacity = (int)(255 * fillOpacity);
    }

    public void setStrokeWidth(int strokeWidth){
        // Unlike the polygon, the width is converted from dp to pixels when it is set, so the
        // field and options() work in pixels; the default of 5 is used as given.
        this.strokeWidth = dpToPx(strokeWidth);
    }

    @Override
    public PolylineOptions options() {
        // Multiplies the colour's own alpha by strokeOpacity/255 and then restores the RGB bits,
        // e.g. an opaque colour (alpha 255) with opacity 0.5, stored as 127, ends up with alpha
        // 127.
        int strokeColor = ((Color.alpha(this.strokeColor) * strokeOpacity / 255) << 24) | (this.strokeColor & 0x00FFFFFF);
        return new PolylineOptions()
                .points(points)
                .color(strokeColor)
                .width(strokeWidth);
    }


}
