// Stand-in for the Baidu map SDK's MapStatusUpdate: a change to a map's status, worked out against the map
// it is applied to (see MapStatusUpdateFactory).
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdate {
    private final MapStatus status;
    private final LatLngBounds bounds;
    private final int width;
    private final int height;

    MapStatusUpdate(MapStatus status, LatLngBounds bounds, int width, int height) {
        this.status = status;
        this.bounds = bounds;
        this.width = width;
        this.height = height;
    }

    /** Returns the new target, zoom, overlook and rotate for a map now at current (bound left unset). */
    MapStatus apply(MapStatus current, int viewWidth, int viewHeight) {
        LatLng target = current.target;
        float zoom = current.zoom;
        float overlook = current.overlook;
        float rotate = current.rotate;
        if (status != null) {
            if (status.target != null) {
                target = status.target;
            }
            if (status.zoomSet) {
                zoom = status.zoom;
            }
            if (status.overlookSet) {
                overlook = status.overlook;
            }
            if (status.rotateSet) {
                rotate = status.rotate;
            }
        } else if (bounds != null && bounds.northeast != null) {
            // Centre on the box and take the largest zoom at which it fits the given (or the view's) size.
            int w = width > 0 ? width : viewWidth;
            int h = height > 0 ? height : viewHeight;
            double x1 = BaiduMap.mercatorX(bounds.southwest.longitude);
            double x2 = BaiduMap.mercatorX(bounds.northeast.longitude);
            double y1 = BaiduMap.mercatorY(bounds.southwest.latitude);
            double y2 = BaiduMap.mercatorY(bounds.northeast.latitude);
            target = BaiduMap.fromMercator((x1 + x2) / 2, (y1 + y2) / 2);
            if (w > 0 && h > 0) {
                double metresPerPixel = Math.max(Math.abs(x2 - x1) / w, Math.abs(y2 - y1) / h);
                if (metresPerPixel > 0) {
                    zoom = (float) BaiduMap.zoomForResolution(metresPerPixel);
                }
            }
        }
        return new MapStatus(target, zoom, overlook, rotate, null, true, true, true);
    }
}
