// Stand-in for the Baidu map SDK's Projection: turns a point of the map view (pixels) into a LatLng, by the
// map's Mercator model (see BaiduMap).
package com.baidu.mapapi.map;

import android.graphics.Point;

import com.baidu.mapapi.model.LatLng;

public final class Projection {
    private final BaiduMap map;

    Projection(BaiduMap map) {
        this.map = map;
    }

    public LatLng fromScreenLocation(Point point) {
        return point == null ? null : map.fromScreen(point.x, point.y);
    }
}
