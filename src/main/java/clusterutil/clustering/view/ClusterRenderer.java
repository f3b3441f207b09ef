/*
 * Receives the manager's cluster sets to draw and holds the click listeners for clusters, items
 * and their info windows.
 */
package clusterutil.clustering.view;

import clusterutil.clustering.Cluster;
import clusterutil.clustering.ClusterItem;
import clusterutil.clustering.ClusterManager;

import java.util.Set;

/**
 * Shows the clusters the manager computes; the manager calls onClustersChanged after each clustering.
 */
public interface ClusterRenderer<T extends ClusterItem> {
    /**
     * The set arrives in seed order, on the thread that called cluster.
     */
    void onClustersChanged(Set<? extends Cluster<T>> clusters);

    void setOnClusterClickListener(ClusterManager.OnClusterClickListener<T> listener);

    void setOnClusterInfoWindowClickListener(ClusterManager.OnClusterInfoWindowClickListener<T> listener);

    void setOnClusterItemClickListener(ClusterManager.OnClusterItemClickListener<T> listener);

    void setOnClusterItemInfoWindowClickListener(ClusterManager.OnClusterItemInfoWindowClickListener<T> listener);

    /**
     * Called by setRenderer when this renderer is installed; onRemove is called when another
     * renderer replaces it.
     */
    void onAdd();

    void onRemove();
}
