/*
 * Fixed-position point for the clustering library. The LatLng is set once in the constructor, and
 * each call to getBitmapDescriptor asks the factory for a descriptor of the map_pin drawable.
 */
package com.obdetro.react.views.baidumapview.utils;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.map.BitmapDescriptorFactory;
import com.baidu.mapapi.model.LatLng;
import com.facebook.react.R;

public class ClusterItemPoint implements clusterutil.clustering.ClusterItem {
    private final LatLng position;

    public ClusterItemPoint(LatLng latLng) {
        position = latLng;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public BitmapDescriptor getBitmapDescriptor() {
        return BitmapDescriptorFactory.fromResource(R.drawable.map_pin);
    }
}
