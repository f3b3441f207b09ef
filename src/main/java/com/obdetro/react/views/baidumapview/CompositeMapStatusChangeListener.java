/*
 * Fans BaiduMap status callbacks out. Register this one object on the map and add any number of
 * listeners; each of the four callbacks is then forwarded unchanged to all of them.
 */
package com.obdetro.react.views.baidumapview;

import com.baidu.mapapi.map.BaiduMap;
import com.baidu.mapapi.map.MapStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * BaiduMap holds one status listener; this one passes each status callback on to every listener
 * added, in the order they were added.
 */
public class CompositeMapStatusChangeListener implements BaiduMap.OnMapStatusChangeListener {

    /**
     * A plain list without locking. A listener added twice is called twice, and none can be
     * removed.
     */
    private final List<BaiduMap.OnMapStatusChangeListener> listeners = new ArrayList<>();

    public void addListener(BaiduMap.OnMapStatusChangeListener listener) {
        listeners.add(listener);
    }

    @Override
    public void onMapStatusChangeStart(MapStatus mapStatus) {
        // A listener that throws stops the ones after it from hearing this callback.
        for (BaiduMap.OnMapStatusChangeListener listener : listeners) {
            listener.onMapStatusChangeStart(mapStatus);
        }
    }

    @Override
    public void onMapStatusChangeStart(MapStatus mapStatus, int reason) {
        for (BaiduMap.OnMapStatusChangeListener listener : listeners) {
            listener.onMapStatusChangeStart(mapStatus, reason);
        }
    }

    @Override
    public void onMapStatusChange(MapStatus mapStatus) {
        for (BaiduMap.OnMapStatusChangeListener listener : listeners) {
            listener.onMapStatusChange(mapStatus);
        }
    }

    @Override
    public void onMapStatusChangeFinish(MapStatus mapStatus) {
        for (BaiduMap.OnMapStatusChangeListener listener : listeners) {
            listener.onMapStatusChangeFinish(mapStatus);
        }
    }
}
