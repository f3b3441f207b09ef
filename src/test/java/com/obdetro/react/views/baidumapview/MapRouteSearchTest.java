package com.obdetro.react.views.baidumapview;

import static org.junit.Assert.assertEquals;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.search.route.DrivingRoutePlanOption;
import com.baidu.mapapi.search.route.PlanNode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 5: driving and walking searches go to the route planner and its answer settles the view's promise. The
 * planner stand-in has no route service, so every search answers "not found", which the view reports as 404.
 */
@RunWith(RobolectricTestRunner.class)
public class MapRouteSearchTest {

    @Test
    public void routeResultsSettleThePromise() {
        MapTestHost host = new MapTestHost();
        BMapView view = host.map();

        RecordingPromise driving = new RecordingPromise();
        view.searchDrivingRoute(new DrivingRoutePlanOption().from(PlanNode.withLocation(new LatLng(31.2, 121.4)))
                .to(PlanNode.withLocation(new LatLng(31.3, 121.5))), driving);
        assertEquals(0, driving.settled);
        host.idle(10);
        RecordingPromise walking = new RecordingPromise();
        view.searchWalkingRoute(new LatLng(31.2, 121.4), new LatLng(31.21, 121.41), walking);
        host.idle(10);

        assertEquals("404", driving.code);
        assertEquals("404", walking.code);
        assertEquals(1, driving.settled);
        assertEquals(1, walking.settled);
    }
}
