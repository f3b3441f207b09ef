// Stand-in for the Baidu map SDK's MapStatusUpdateFactory, for the updates the project makes: a new (partial)
// status, or fitting a LatLngBounds into the map view or into a given pixel size.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLngBounds;

public final class MapStatusUpdateFactory {

    public static MapStatusUpdate newMapStatus(MapStatus status) {
        return new MapStatusUpdate(status, null, 0, 0);
    }

    public static MapStatusUpdate newLatLngBounds(LatLngBounds bounds) {
        return new MapStatusUpdate(null, bounds, 0, 0);
    }

    public static MapStatusUpdate newLatLngBounds(LatLngBounds bounds, int width, int height) {
        return new MapStatusUpdate(null, bounds, width, height);
    }
}
