/*
 * Contract every clustered point must meet: a map position and the bitmap used to draw it.
 */
package clusterutil.clustering;

import com.baidu.mapapi.map.BitmapDescriptor;
import com.baidu.mapapi.model.LatLng;

/**
 * One point that the cluster manager groups with its neighbours.
 */
public interface ClusterItem {
    LatLng getPosition();

    BitmapDescriptor getBitmapDescriptor();
}
