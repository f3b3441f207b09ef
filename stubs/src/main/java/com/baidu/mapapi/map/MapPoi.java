// Stand-in for the Baidu map SDK's MapPoi: a point of interest tapped on the map. This stand-in has no map data,
// so no POI is ever tapped.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

/**
 * No name or uid here, unlike the SDK's MapPoi.
 */
public final class MapPoi {
    private final LatLng position;

    MapPoi(LatLng position) {
        this.position = position;
    }

    public LatLng getPosition() {
        return position;
    }
}
