// Stand-in for the Baidu map SDK's ArcOptions: an arc through a start, middle and end point.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public final class ArcOptions extends OverlayOptions {
    LatLng start;
    LatLng middle;
    LatLng end;
    int color;
    int width;

    public ArcOptions points(LatLng start, LatLng middle, LatLng end) {
        this.start = start;
        this.middle = middle;
        this.end = end;
        return this;
    }

    public ArcOptions color(int color) {
        this.color = color;
        return this;
    }

    public ArcOptions width(int width) {
        this.width = width;
        return this;
    }

    @Override
    Overlay newOverlay() {
        if (start == null || middle == null || end == null) {
            throw new IllegalArgumentException("arc needs start, middle and end points");
        }
        // This stub returns a plain Overlay, where the SDK builds an Arc.
        return new Overlay();
    }
}
