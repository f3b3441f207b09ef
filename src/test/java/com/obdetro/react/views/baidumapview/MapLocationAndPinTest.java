package com.obdetro.react.views.baidumapview;

import static com.obdetro.react.views.baidumapview.MapViewsTest.props;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 3: a my-location child shows the phone's fix on the map, a pin child shows the pin and its label. */
@RunWith(RobolectricTestRunner.class)
public class MapLocationAndPinTest {

    @Test
    public void showsMyLocationAndThePin() {
        MapTestHost host = new MapTestHost();
        // what the SDK's start sets up for the location fetcher that takes each fix (nothing is uploaded here)
        SharedPreferencesUtil.initialize(host.activity.getApplication());
        UELogHelper.init(host.activity.getApplication(), false, 600_000, "http://127.0.0.1:9/");
        shadowOf(host.activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(31.2);
        fix.setLongitude(121.4);
        fix.setTime(System.currentTimeMillis());
        LocationManager lm = (LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);

        BMapView map = host.map();
        MapView mapView = (MapView) map.getChildAt(0);
        MapTestHost.layout(map, 400, 800);
        host.idle(100);

        MapMyLocationManager myLocationManager = new MapMyLocationManager();
        map.addReactChild(host.create(myLocationManager), 0);
        host.idle(100);
        // the fix is shown in Baidu's coordinates (GCJ-02 then BD-09 shift, a few hundred metres)
        assertNotNull(mapView.getMap().getLocationData());
        double lat = host.last("topOnMapViewMyLocationDidChange").getDouble("latitude");
        double lng = host.last("topOnMapViewMyLocationDidChange").getDouble("longitude");
        assertEquals(31.2, lat, 0.01);
        assertEquals(121.4, lng, 0.02);
        map.moveToMyLocation(); // the animateToMyLocation command
        assertEquals(lat, mapView.getMap().getMapStatus().target.latitude, 1e-9);

        MapPinViewManager pinManager = new MapPinViewManager();
        MapPinView pin = host.create(pinManager);
        pinManager.updateProperties(pin, props("label", "上车点"));
        map.addReactChild(pin, 1);
        View pinImage = map.getChildAt(2);
        TextView label = (TextView) map.getChildAt(3);
        assertEquals(View.VISIBLE, pinImage.getVisibility());
        assertEquals("上车点", label.getText().toString());
        pinManager.updateProperties(pin, props("label", "下车点"));
        assertEquals("下车点", label.getText().toString());

        map.removeReactChildAt(1);
        assertEquals(View.INVISIBLE, pinImage.getVisibility());
        assertEquals(View.INVISIBLE, label.getVisibility());
    }
}
