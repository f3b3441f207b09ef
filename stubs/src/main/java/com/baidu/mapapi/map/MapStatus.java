// Stand-in for the Baidu map SDK's MapStatus: a map's centre (target), zoom, overlook, rotate and visible bound.
// A Builder status carries only the fields set on it; applied through MapStatusUpdateFactory.newMapStatus, the
// unset ones keep the map's current values. The bound is filled in by the map from its view size.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatus {
    public final LatLng target;
    public final float zoom;
    public final float overlook;
    public final float rotate;
    public final LatLngBounds bound;

    final boolean zoomSet;
    final boolean overlookSet;
    final boolean rotateSet;

    MapStatus(LatLng target, float zoom, float overlook, float rotate, LatLngBounds bound,
              boolean zoomSet, boolean overlookSet, boolean rotateSet) {
        this.target = target;
        this.zoom = zoom;
        this.overlook = overlook;
        this.rotate = rotate;
        this.bound = bound;
        this.zoomSet = zoomSet;
        this.overlookSet = overlookSet;
        this.rotateSet = rotateSet;
    }

    @Override
    public String toString() {
        return "target: " + target + ", zoom: " + zoom + ", overlook: " + overlook + ", rotate: " + rotate;
    }

    public static final class Builder {
        private LatLng target;
        private float zoom;
        private float overlook;
        private float rotate;
        private boolean zoomSet;
        private boolean overlookSet;
        private boolean rotateSet;

        public Builder target(LatLng target) {
            this.target = target;
            return this;
        }

        public Builder zoom(float zoom) {
            this.zoom = zoom;
            this.zoomSet = true;
            return this;
        }

        public Builder overlook(float overlook) {
            this.overlook = overlook;
            this.overlookSet = true;
            return this;
        }

        public Builder rotate(float rotate) {
            this.rotate = rotate;
            this.rotateSet = true;
            return this;
        }

        public MapStatus build() {
            return new MapStatus(target, zoom, overlook, rotate, null, zoomSet, overlookSet, rotateSet);
        }
    }
}
