/*
 * Reports the current set of clusters to the React Native view with the given tag. The set is held
 * by reference and read only when dispatch calls createEventMap. That method flattens it into an
 * outer map whose clusterItems array has one entry per cluster, each holding the cluster's centre,
 * its size and, when non-empty, a nested clusterItems array of member coordinates.
 */
package com.obdetro.react.views.baidumapview.events;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.common.SystemClock;
import com.facebook.react.uimanager.events.Event;
import com.facebook.react.uimanager.events.RCTEventEmitter;
import com.obdetro.react.views.baidumapview.utils.ClusterItemPoint;

import java.util.Set;

import clusterutil.clustering.Cluster;

public class ClusterChangeEvent extends Event<ClusterChangeEvent> {
    public static final String EVENT_NAME = "topOnMapViewClusterChange";
    /**
     * May be null or empty.
     */
    private Set<? extends Cluster<ClusterItemPoint>> clusters;

    public ClusterChangeEvent(int viewTag, Set<? extends Cluster<ClusterItemPoint>> clusters) {
        super(viewTag, SystemClock.nanoTime());
        this.clusters = clusters;
    }

    @Override
    public String getEventName() {
        return EVENT_NAME;
    }

    @Override
    public void dispatch(RCTEventEmitter rctEventEmitter) {
        rctEventEmitter.receiveEvent(getViewTag(), getEventName(), createEventMap());
    }
    private WritableMap createEventMap() {
        WritableArray clusterItems = Arguments.createArray();
        // Both a null and an empty set produce a payload whose clusterItems is an empty array, so
        // the event still fires.
        if(clusters != null && clusters.size() > 0) {
            for(Cluster<ClusterItemPoint>clusterItem : clusters) {
                WritableMap point = Arguments.createMap();
                point.putDouble("latitude", clusterItem.getPosition().latitude);
                point.putDouble("longitude", clusterItem.getPosition().longitude);
                // A cluster with no items has no nested clusterItems key at all, so JavaScript
                // must treat that key as optional.
                if (clusterItem.getItems().size() > 0) {
                    WritableArray points = Arguments.createArray();
                    for (ClusterItemPoint p : clusterItem.getItems()) {
                        WritableMap pp = Arguments.createMap();
                        pp.putDouble("latitude", p.getPosition().latitude);
                        pp.putDouble("longitude", p.getPosition().longitude);
                        points.pushMap(pp);
                    }
                    point.putArray("clusterItems", points);
                }
                // size comes from getSize, not from counting the items pushed above.
                point.putInt("size",clusterItem.getSize());
                clusterItems.pushMap(point);
            }
        }

        WritableMap event = Arguments.createMap();
        event.putArray("clusterItems", clusterItems);
        return event;
    }
}
