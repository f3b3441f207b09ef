/*
 * Read-only view of one cluster: a display position, the grouped items, and how many there are.
 */
package clusterutil.clustering;

import com.baidu.mapapi.model.LatLng;

import java.util.Collection;

/**
 * A group of cluster items shown as one point: where it stands, the items in it and how many.
 */
public interface Cluster<T extends ClusterItem> {
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
