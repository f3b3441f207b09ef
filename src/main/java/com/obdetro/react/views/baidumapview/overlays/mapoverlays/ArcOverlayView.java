/*
 * Builds the options for an arc overlay on a Baidu map. The setters only store values: the points,
 * the stroke width, an RGB color and a separate opacity. buildOverlayOptions merges the color and
 * opacity into one ARGB int and draws the arc through the first three stored points. It logs and
 * returns null when fewer than three points are set.
 */
package com.obdetro.react.views.baidumapview.overlays.mapoverlays;

import android.content.Context;
import android.util.AttributeSet;

import com.baidu.mapapi.map.ArcOptions;
import com.baidu.mapapi.map.OverlayOptions;
import com.baidu.mapapi.model.LatLng;
import com.obdetro.react.views.baidumapview.overlays.BaseViewOverlay;
import com.obdetro.react.views.baidumapview.utils.ColorUtils;
import com.evsafen.sdk.utils.Logger;

import java.util.List;

public class ArcOverlayView extends BaseViewOverlay {

    private List<LatLng> coordinates;
    private int strokeWidth = 1;
    /**
     * Holds RGB only; the alpha part comes from strokeOpacity when the options are built.
     */
    private int strokeColor = 0xFFFFFF;
    private double strokeOpacity = 1;


    @Override
    protected OverlayOptions buildOverlayOptions() {
        OverlayOptions options;
        // A null list or one with fewer than three points gives null options. Points after the
        // third are ignored.
        if (coordinates == null || coordinates.size() < 3) {
            Logger.error("MapArc", "MapArc must have three points");
            options = null;
        } else {
            // The opacity is folded into the color here on each build, so the setters can run in
            // any order.
            int argb = ColorUtils.toColorWithOpacity(strokeOpacity, strokeColor);
            options = new ArcOptions()
                    .color(argb)
                    .width(strokeWidth)
                    .points(coordinates.get(0), coordinates.get(1), coordinates.get(2));
        }

        return options;
    }


    // constructors and setters

    public ArcOverlayView(Context context) {
        super(context);
    }

    public ArcOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArcOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setStrokeColor(String strokeColor) {
      // The hex string is parsed when it is set, so buildOverlayOptions only works with an int.
      this.strokeColor = ColorUtils.parseHexColor(strokeColor);
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void setStrokeOpacity(double strokeOpacity) {
        this.strokeOpacity = strokeOpacity;
    }

    public void setCoordinates(List<LatLng> coordinates) {
        this.coordinates = coordinates;
    }
}
