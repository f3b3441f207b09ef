package com.obdetro.react.views.baidumapview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.obdetro.react.views.baidumapview.utils.TypeUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 1: the map view applies what its manager's props set, and the map's events reach JS. (BMapViewManager
 * itself stays out of the build until BaiduMapInitializer's RoughLocationStarter exists; the view is made here
 * as its createViewInstance makes it.)
 */
@RunWith(RobolectricTestRunner.class)
public class MapViewsTest {

    static ReactStylesDiffMap props(Object... keysAndValues) {
        return new ReactStylesDiffMap(JsMap.of(keysAndValues));
    }

    static ReadableMap at(double lat, double lng) {
        return JsMap.of("latitude", lat, "longitude", lng);
    }

    @Test
    public void mapAppliesSettingsAndSendsItsEvents() {
        MapTestHost host = new MapTestHost();
        BMapView view = host.map();
        view.setZoomLevel(15);
        view.setLocation(new LatLng(31.23, 121.47));
        MapView mapView = (MapView) view.getChildAt(0);
        MapTestHost.layout(view, 400, 800);
        host.idle(100);

        // the centre set before the map loaded is applied once it has loaded
        MapStatus status = mapView.getMap().getMapStatus();
        assertEquals(15, status.zoom, 0.01);
        assertEquals(31.23, status.target.latitude, 1e-6);
        assertTrue(host.names.contains("topOnMapViewDidFinishLoading"));
        assertTrue(host.names.contains("topMapViewRegionWillChange"));
        assertEquals(121.47, host.last("topChange").getDouble("longitude"), 1e-6);
        assertEquals(15, host.last("topChange").getDouble("zoom"), 0.01);

        MapTestHost.tap(mapView, 200, 200);
        host.idle(400);
        assertTrue(host.last("onMapBlankPress").getDouble("latitude") > 31.23);

        long t = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        host.idle(700);
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 400, 0));
        assertTrue(host.last("onLongPress").getDouble("longitude") < 121.47);

        t = SystemClock.uptimeMillis();
        for (int i = 0; i < 4; i++) {
            int action = i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
            mapView.dispatchTouchEvent(MotionEvent.obtain(t + (i / 2) * 100, t + i * 50, action, 200, 400, 0));
        }
        host.idle(400);
        assertTrue(host.names.contains("onMapDoubleClick"));
        assertEquals(16, mapView.getMap().getMapStatus().zoom, 0.01);

        // an annotation added as the addAnnotation command adds it, then tapped, is the selected marker
        view.addAnnotation(TypeUtils.toAnnotation(JsMap.of("latitude", 31.23, "longitude", 121.47, "id", "s1"), view.getContext()));
        MapTestHost.tap(mapView, 200, 395);
        host.idle(400);
        assertTrue(host.names.contains("topOnMapViewDidAddAnnotationViews"));
        assertEquals("s1", host.last("topSelectionChange").getString("id"));
    }
}
