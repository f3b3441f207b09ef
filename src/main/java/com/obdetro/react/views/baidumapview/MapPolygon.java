/*
 * Collects coordinates, colours, opacities and a stroke width from separate setters and turns them
 * into a Baidu PolygonOptions, which MapOverlay adds to the map. Opacity is kept as a 0–255
 * integer and is combined with each colour's own alpha only when options() runs.
 */
package com.obdetro.react.views.baidumapview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;

import com.baidu.mapapi.map.PolygonOptions;
import com.baidu.mapapi.map.Stroke;
import com.baidu.mapapi.model.LatLng;
import com.facebook.react.bridge.ReadableArray;
import com.obdetro.react.views.baidumapview.utils.TypeUtils;

import java.util.List;

public class MapPolygon extends MapOverlay {
    private List<LatLng> points;
    private int strokeWidth = 1;
    private int strokeColor = Color.TRANSPARENT;
    private int strokeOpacity = 0xFF;
    private int fillColor = Color.TRANSPARENT;
    private int fillOpacity = 0xFF;


    public MapPolygon(Context context) {
        super(context);
    }

    public MapPolygon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapPolygon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCoordinates(ReadableArray coordinates){
        this.points = TypeUtils.toLatLngList(coordinates);
    }

    public void setStrokeColor(String strokeColor){
        // Color.parseColor accepts forms such as #RRGGBB or #AARRGGBB and throws
        // IllegalArgumentException on anything it cannot read.
        this.strokeColor = Color.parseColor(strokeColor);
    }

    public void setFillColor(String fillColor){
        this.fillColor = Color.parseColor(fillColor);
    }

    public void setStrokeOpacity(double strokeOpacity){
        // Maps a 0..1 fraction to 0..255 by truncation, e.g. 0.5 gives 127.
        this.strokeOpacity = (int)(255 * strokeOpacity);
    }

    public void setFillOpacity(double fillOpacity){
        this.fillOpacity = (int)(255 * fillOpacity);
    }

        public void setStrokeWidth(int strokeWidth){
        this.strokeWidth = strokeWidth;
    }

    @Override
    public PolygonOptions options() {
        // The colour's alpha is scaled by the opacity and put back above the RGB bits, e.g. alpha
        // 128 with opacity 127 gives 128*127/255 = 63.
        int strokeColor = ((Color.alpha(this.strokeColor) * strokeOpacity / 255) << 24) | (this.strokeColor & 0x00FFFFFF);
        Stroke stroke = new Stroke(strokeWidth, strokeColor);
        int  fillColor = ((Color.alpha(this.fillColor) * fillOpacity / 255) << 24) | (this.fillColor & 0x00FFFFFF);
        return new PolygonOptions()
                .points(points)
                .fillColor(fillColor)
                .stroke(stroke);
    }
}
