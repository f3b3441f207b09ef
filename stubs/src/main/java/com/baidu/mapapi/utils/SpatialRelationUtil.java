// Stand-in for the Baidu map SDK's SpatialRelationUtil: circle containment by great-circle distance, polygon
// containment by an even-odd ray cast in latitude/longitude; points on the circle or on a polygon edge count as inside.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

import java.util.List;

public class SpatialRelationUtil {

    public static boolean isCircleContainsPoint(LatLng center, int radius, LatLng point) {
        if (center == null || point == null || radius < 0) {
            return false;
        }
        return DistanceUtil.getDistance(center, point) <= radius;
    }

    public static boolean isPolygonContainsPoint(List<LatLng> polygon, LatLng point) {
        if (polygon == null || polygon.size() < 3 || point == null) {
            return false;
        }
        double x = point.longitude;
        double y = point.latitude;
        boolean inside = false;
        int n = polygon.size();
        for (int i = 0, j = n - 1; i < n; j = i++) {
            LatLng a = polygon.get(i);
            LatLng b = polygon.get(j);
            if (onSegment(a, b, x, y)) {
                return true;
            }
            if ((a.latitude > y) != (b.latitude > y)) {
                double crossX = a.longitude + (y - a.latitude) * (b.longitude - a.longitude) / (b.latitude - a.latitude);
                if (x < crossX) {
                    inside = !inside;
                }
            }
        }
        return inside;
    }

    private static boolean onSegment(LatLng a, LatLng b, double x, double y) {
        double cross = (b.longitude - a.longitude) * (y - a.latitude) - (b.latitude - a.latitude) * (x - a.longitude);
        if (Math.abs(cross) > 1e-12) {
            return false;
        }
        return x >= Math.min(a.longitude, b.longitude) && x <= Math.max(a.longitude, b.longitude)
                && y >= Math.min(a.latitude, b.latitude) && y <= Math.max(a.latitude, b.latitude);
    }
}
