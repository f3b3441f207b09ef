/*
 * Turns a flat list of map items into clusters for one zoom level and pushes the result to the
 * current renderer. Callers add or clear items, install a renderer, then call cluster whenever the
 * zoom changes. The item list and the last clustered zoom are shared state guarded by the instance
 * lock, while the renderer callback runs after the lock is released. A cluster takes the position
 * of the item that seeded it, not an average of its members.
 */
package clusterutil.clustering;

import android.content.Context;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.model.LatLng;

import clusterutil.clustering.view.ClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Groups the items that lie within 100 screen pixels of each other at a zoom level and hands the
 * clusters to the renderer. Distances are measured in spherical Mercator metres, with 2^(18 - zoom)
 * metres to a pixel. Items are taken in the order they were added; each item not yet in a cluster
 * starts one at its own position and takes in every free item within the radius (a square around it).
 */
public class ClusterManager<T extends ClusterItem> {
    /**
     * Equatorial radius in metres used for the Mercator projection; one degree of longitude maps
     * to 6378137 × π/180 ≈ 111319 m.
     */
    private static final double EARTH_RADIUS = 6378137;
    private static final int CLUSTER_RADIUS_PX = 100;

    private final List<T> items = new ArrayList<>();
    private ClusterRenderer<T> renderer;
    /**
     * Zoom of the last clustering; it starts at -1, so the first non-forced call for any real zoom
     * level always runs.
     */
    private float clusteredZoom = -1;

    public ClusterManager(Context context, BaiduMap map) {
    }

    /**
     * The old renderer gets onRemove before the new one is stored and gets onAdd, so only one
     * renderer is attached at a time; the argument must be non-null, since onAdd is called on it
     * after it is stored.
     */
    public void setRenderer(ClusterRenderer<T> renderer) {
        if (this.renderer != null) {
            this.renderer.onRemove();
        }
        this.renderer = renderer;
        renderer.onAdd();
    }

    public synchronized void clearItems() {
        items.clear();
    }

    /**
     * Items are appended with no duplicate check, and nothing is re-clustered here; the next
     * cluster call must be forced if the zoom has not changed.
     */
    public synchronized void addItems(Collection<T> newItems) {
        items.addAll(newItems);
    }

    /**
     * Clusters the items for the zoom level; unless forced, a zoom level already clustered is skipped.
     */
    public void cluster(float zoom, boolean force) {
        Set<Cluster<T>> clusters;
        synchronized (this) {
            // Exact float comparison: a zoom of 15.0001 after 15.0 counts as new and is clustered
            // again.
            if (!force && zoom == clusteredZoom) {
                return;
            }
            clusteredZoom = zoom;
            // Half-side of the capture square in metres: at zoom 18 it is 100 m, at zoom 16 it is
            // 100 × 2^2 = 400 m, and at zoom 20 it is 25 m.
            double span = CLUSTER_RADIUS_PX * Math.pow(2, 18 - zoom);
            int n = items.size();
            double[] x = new double[n];
            double[] y = new double[n];
            // Each item is projected once, so the pairwise loop below compares plain doubles.
            for (int i = 0; i < n; i++) {
                LatLng p = items.get(i).getPosition();
                x[i] = EARTH_RADIUS * Math.toRadians(p.longitude);
                // y is 0 at the equator and grows without bound toward the poles.
                y[i] = EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(p.latitude) / 2));
            }
            boolean[] taken = new boolean[n];
            clusters = new LinkedHashSet<>();
            for (int i = 0; i < n; i++) {
                if (taken[i]) {
                    continue;
                }
                StaticCluster<T> cluster = new StaticCluster<>(items.get(i).getPosition());
                // Starting at i includes the seed itself (distance 0), so every cluster holds at
                // least one item; every index below i is already taken.
                for (int j = i; j < n; j++) {
                    // Greedy and order-dependent: a free item within range of this seed joins it
                    // even if a later seed would be closer, and two members of one cluster can be
                    // up to 2 × span apart on each axis.
                    if (!taken[j] && Math.abs(x[j] - x[i]) <= span && Math.abs(y[j] - y[i]) <= span) {
                        taken[j] = true;
                        cluster.items.add(items.get(j));
                    }
                }
                // StaticCluster does not override equals, so the LinkedHashSet keeps every cluster
                // and iterates them in seed order.
                clusters.add(cluster);
            }
        }
        // Runs outside the lock, on the caller's thread; the set is built fresh on each call and
        // the manager keeps no reference to it.
        if (renderer != null) {
            renderer.onClustersChanged(clusters);
        }
    }

    /**
     * Holds a fixed position and a mutable member list that cluster fills; getItems returns that
     * live list.
     */
    private static class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        private final LatLng position;
        private final List<T> items = new ArrayList<>();

        StaticCluster(LatLng position) {
            this.position = position;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }

    /**
     * Listener types taken by the renderer's setters; the manager itself never calls them.
     */
    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    public interface OnClusterInfoWindowClickListener<T extends ClusterItem> {
        void onClusterInfoWindowClick(Cluster<T> cluster);
    }

    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }
}
