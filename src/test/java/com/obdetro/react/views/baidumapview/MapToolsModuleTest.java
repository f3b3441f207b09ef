/*
 * Checks MapToolsModule's geometry calls, each of which answers through a promise: the distance in
 * metres between two points, and whether a point lies in a circle or in a polygon. It also checks
 * how malformed coordinates are rejected. The tests read each promise right after the call
 * returns, which shows that these calls settle synchronously.
 */
package com.obdetro.react.views.baidumapview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MapToolsModuleTest {

    /**
     * Builds a coordinate map with the latitude and longitude keys that the module reads.
     */
    private static JavaOnlyMap at(double lat, double lng) {
        return JavaOnlyMap.of("latitude", lat, "longitude", lng);
    }

    private final MapToolsModule tools = new MapToolsModule(new ReactApplicationContext(RuntimeEnvironment.getApplication()));

    private RecordingPromise p() {
        return new RecordingPromise();
    }

    @Test
    public void measuresAndTestsContainment() {
        assertEquals("RNXMapToolsManager", tools.getName());

        // 0.1 degree of longitude at 39.9 N is about 8.53 km
        RecordingPromise d = p();
        tools.metersBetweenCoordinates(at(39.9, 116.4), at(39.9, 116.5), d);
        // The 15 m tolerance allows for the distance formula. A value near 8530 shows that the
        // result is a Double in metres, not kilometres.
        assertEquals(8530, (Double) d.value, 15);

        RecordingPromise in = p(), out = p();
        tools.circleContainsCoordinate(at(39.905, 116.4), at(39.9, 116.4), 1000, in);   // ~556 m away
        tools.circleContainsCoordinate(at(39.92, 116.4), at(39.9, 116.4), 1000, out);   // ~2.2 km away
        assertEquals(true, in.value);
        assertEquals(false, out.value);

        // A one-degree square. (39.5, 116.5) lies at its centre, and (40.5, 116.5) lies half a
        // degree north of its top edge.
        JavaOnlyArray square = JavaOnlyArray.of(at(39.0, 116.0), at(39.0, 117.0), at(40.0, 117.0), at(40.0, 116.0));
        RecordingPromise pin = p(), pout = p();
        tools.polygonContainsCoordinate(at(39.5, 116.5), square, pin);
        tools.polygonContainsCoordinate(at(40.5, 116.5), square, pout);
        assertEquals(true, pin.value);
        assertEquals(false, pout.value);
    }

    @Test
    public void malformedInputRejectsOnceWith1001() {
        JavaOnlyMap noLng = JavaOnlyMap.of("latitude", 39.9);
        RecordingPromise[] ps = {p(), p(), p(), p()};
        tools.metersBetweenCoordinates(at(39.9, 116.4), noLng, ps[0]);
        // A negative radius is rejected with 1001 instead of being answered with false.
        tools.circleContainsCoordinate(at(39.9, 116.4), at(39.9, 116.4), -1, ps[1]);
        // Two points make no polygon, so this call is rejected as well.
        tools.polygonContainsCoordinate(at(39.9, 116.4), JavaOnlyArray.of(at(1, 1), at(2, 2)), ps[2]);
        tools.polygonContainsCoordinate(at(39.9, 116.4), JavaOnlyArray.of(at(1, 1), noLng, at(2, 2)), ps[3]);
        // Each promise must be rejected exactly once with no value, so no call may both reject and
        // then go on to resolve.
        for (RecordingPromise r : ps) {
            assertEquals("1001", r.code);
            assertEquals(1, r.settled);
            assertNull(r.value);
        }
        assertEquals("no secondCoordinate.latitude or coordinate.longitude", ps[0].message);
        assertEquals("polygon point invalid", ps[3].message);
    }
}
