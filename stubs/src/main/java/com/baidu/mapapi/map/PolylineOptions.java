// Stand-in for the Baidu map SDK's PolylineOptions: a polyline needs at least two points.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public final class PolylineOptions extends OverlayOptions {
    List<LatLng> points;
    int color;
    int width;
    boolean dottedLine;

    public PolylineOptions points(List<LatLng> points) {
        this.points = points;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }

    public PolylineOptions width(int width) {
        this.width = width;
        return this;
    }

    public PolylineOptions dottedLine(boolean dottedLine) {
        this.dottedLine = dottedLine;
        return this;
    }

    @Override
    Overlay newOverlay() {
        if (points == null || points.size() < 2 || points.contains(null)) {
            throw new IllegalArgumentException("polyline needs at least two non-null points");
        }
        return new Overlay();
    }
}
