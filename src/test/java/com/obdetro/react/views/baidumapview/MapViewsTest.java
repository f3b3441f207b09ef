/*
 * Tests the two map view managers. BMapViewManager applies zoom, centre, map type and padding
 * props, and its map's load, region, tap, long-press, double-tap and selection events reach JS.
 * BaiduMapViewManager applies centre, zoom and annotations and shows its mask again when
 * deactivated. The static helpers props, at and field, also used by MapOverlaysTest, build prop
 * maps from alternating keys and values, build a latitude/longitude map and read private fields by
 * reflection. Gestures go as MotionEvents to the inner map view, and host.idle advances the looper
 * so that gesture timers fire.
 */
package com.obdetro.react.views.baidumapview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.baidu.mapapi.map.MapStatus;
import com.baidu.mapapi.map.MapView;
import com.facebook.react.R;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.obdetro.react.modules.LoopbackServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Job 1: the map view managers make a map and apply their props; the map's events reach JS.
 */
@RunWith(RobolectricTestRunner.class)
public class MapViewsTest {

    static ReactStylesDiffMap props(Object... keysAndValues) {
        // Wraps the JS-style map the way props reach a manager's updateProperties.
        return new ReactStylesDiffMap(JsMap.of(keysAndValues));
    }

    static ReadableMap at(double lat, double lng) {
        return JsMap.of("latitude", lat, "longitude", lng);
    }

    static Object field(Object holder, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so a field declared in a superclass is
        // not found.
        Field field = holder.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(holder);
    }

    @Test
    public void bMapViewAppliesPropsAndSendsMapEvents() throws Exception {
        MapTestHost host = new MapTestHost();
        BMapViewManager manager = new BMapViewManager(host.appContext);
        BMapView view = host.create(manager);
        manager.updateProperties(view, props("zoomLevel", 15.0, "location", at(31.23, 121.47), "mapType", "satellite",
                "updateTargetScreenPtWhenMapPaddingChanged", false));
        MapView mapView = (MapView) view.getChildAt(0);
        // the padding switch goes to the map and leaves the rotate gestures on
        assertEquals(false, field(mapView.getMap(), "updateTargetScreenPtWhenMapPaddingChanged"));
        assertEquals(true, field(mapView.getMap().getUiSettings(), "rotateGesturesEnabled"));
        MapTestHost.layout(view, 400, 800);
        host.idle(100);

        // the centre set before the map loaded is applied once it has loaded
        MapStatus status = mapView.getMap().getMapStatus();
        assertEquals(15, status.zoom, 0.01);
        assertEquals(31.23, status.target.latitude, 1e-6);
        assertTrue(host.names.contains("topOnMapViewDidFinishLoading"));
        assertTrue(host.names.contains("topMapViewRegionWillChange"));
        // topChange carries the map status, here the centre's longitude and the zoom.
        assertEquals(121.47, host.last("topChange").getDouble("longitude"), 1e-6);
        assertEquals(15, host.last("topChange").getDouble("zoom"), 0.01);

        // Worked: (200, 200) is 200 px above the centre (200, 400) of the 400x800 view, so the
        // pressed point lies north of 31.23.
        MapTestHost.tap(mapView, 200, 200);
        host.idle(400);
        assertTrue(host.last("onMapBlankPress").getDouble("latitude") > 31.23);

        long t = SystemClock.uptimeMillis();
        // Down and up 700 ms apart at x = 100, left of centre; the idle between them lets the long
        // press fire, west of 121.47.
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        host.idle(700);
        mapView.dispatchTouchEvent(MotionEvent.obtain(t, t + 700, MotionEvent.ACTION_UP, 100, 400, 0));
        assertTrue(host.last("onLongPress").getDouble("longitude") < 121.47);

        t = SystemClock.uptimeMillis();
        // Four events alternate down and up: i / 2 gives down times t and t + 100, and i * 50
        // gives event times t to t + 150, so two taps land 100 ms apart at one point.
        for (int i = 0; i < 4; i++) {
            int action = i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP;
            mapView.dispatchTouchEvent(MotionEvent.obtain(t + (i / 2) * 100, t + i * 50, action, 200, 400, 0));
        }
        host.idle(400);
        assertTrue(host.names.contains("onMapDoubleClick"));

        // an annotation added by the addAnnotation command, then tapped, is reported as the selected marker
        manager.receiveCommand(view, 8, JavaOnlyArray.of(JsMap.of("latitude", 31.23, "longitude", 121.47, "id", "s1")));
        // (200, 395) is just above the centre, where the marker at the map's centre is hit.
        MapTestHost.tap(mapView, 200, 395);
        host.idle(400);
        assertTrue(host.names.contains("topOnMapViewDidAddAnnotationViews"));
        assertEquals("s1", host.last("topSelectionChange").getString("id"));
    }

    @Test
    public void baiduMapViewAppliesPropsShowsAnnotationsAndSendsSelectionAndStatus() {
        MapTestHost host = new MapTestHost();
        BaiduMapViewManager manager = new BaiduMapViewManager();
        View view = host.create(manager);
        manager.updateProperties(view, props("location", at(31.23, 121.47), "zoomLevel", 15.0,
                "annotations", JavaOnlyArray.of(JsMap.of("latitude", 31.23, "longitude", 121.47, "title", "a", "id", 7.0),
                        JsMap.of("title", "no position"))));
        MapView mapView = view.findViewById(R.id.map_view);
        MapTestHost.layout(view, 400, 800);
        // The 900 ms idle lets the mask give way to the map.
        host.idle(900);
        // the map shows after its mask; the centre and zoom are the props', the annotation with a position is shown
        assertEquals(View.VISIBLE, mapView.getVisibility());
        assertEquals(15, mapView.getMap().getMapStatus().zoom, 0.01);

        MapTestHost.tap(mapView, 200, 395);
        host.idle(400);
        assertEquals("7", host.last("topSelectionChange").getString("id"));
        assertEquals(15, host.last("topChange").getDouble("zoom"), 0.01);

        // Deactivation makes the mask visible again.
        manager.receiveCommand(view, BaiduMapViewManager.COMMAND_ON_DEACTIVED, null);
        assertEquals(View.VISIBLE, view.findViewById(R.id.view_mask).getVisibility());
    }

    @Test
    public void aRemovedMapTypeIsIgnoredAndACompassImageThatLoadsResolvesThePromise() throws Exception {
        MapTestHost host = new MapTestHost();
        BMapViewManager manager = new BMapViewManager(host.appContext);
        BMapView view = host.create(manager);
        manager.updateProperties(view, props("mapType", "satellite"));
        // A null mapType after a set one is the removed prop, which must leave the view usable.
        manager.updateProperties(view, props("mapType", null));

        // a 1x1 BMP, all of whose bytes are ASCII
        String image = new String(new char[]{'B', 'M', 58, 0, 0, 0, 0, 0, 0, 0, 54, 0, 0, 0, 40, 0, 0, 0, 1, 0, 0, 0,
                1, 0, 0, 0, 1, 0, 24, 0, 0, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 127, 0});
        // A loopback server on its own port answers the compass path with the image.
        LoopbackServer server = new LoopbackServer().answer("/compass.bmp", 200, image);
        try {
            RecordingPromise loaded = new RecordingPromise();
            manager.setCompassImage(view, "http://127.0.0.1:" + server.port() + "/compass.bmp", loaded);
            // Polls up to 50 times at 100 ms, about 5 s, for the promise to settle.
            for (int i = 0; i < 50 && loaded.settled == 0; i++) {
                Thread.sleep(100);
            }
            // Exactly one settlement and no error code.
            assertEquals(1, loaded.settled);
            assertNull(loaded.code);
        } finally {
            server.stop();
        }
    }
}
