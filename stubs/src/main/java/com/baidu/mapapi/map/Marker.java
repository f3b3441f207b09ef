// Stand-in for the Baidu map SDK's Marker: the overlay built from MarkerOptions, holding its position, title,
// extra info, icon and anchor (the last two used by the map to find the marker under a tap).
package com.baidu.mapapi.map;

import android.os.Bundle;

import com.baidu.mapapi.model.LatLng;

public final class Marker extends Overlay {
    /**
     * Fixed once built in this stub, whereas the SDK's Marker can be moved with setPosition.
     */
    final LatLng position;
    final String title;
    final Bundle extraInfo;
    final BitmapDescriptor icon;
    final float anchorX;
    final float anchorY;

    Marker(MarkerOptions options) {
        this.position = options.position;
        this.title = options.title;
        this.extraInfo = options.extraInfo;
        this.icon = options.icon;
        this.anchorX = options.anchorX;
        this.anchorY = options.anchorY;
        this.zIndex = options.zIndex;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public Bundle getExtraInfo() {
        return extraInfo;
    }
}
