/*
 * Serves location to JS through a React Native promise and an update stream. A one-shot query
 * reads the provider's last cached fix, so it never waits for a new one and fails when the
 * provider has none. Continuous updates always come from GPS through one shared listener. That
 * listener is created on the first request, reused by later ones and handed to removeUpdate, with
 * both methods synchronized around it.
 */
package com.obdetro.react.modules.roughlocation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;

/**
 * Fixes from Android's location service: type 1 asks the network provider, any other type GPS.
 * Fixes are WGS84 coordinates; updates go to JS through GPSInfoLocationModule.sendEventToJs.
 */
@SuppressLint("MissingPermission")
public class GpsLocationHelper {
    private static final String WGS84 = "wgs84";
    private final LocationManager locationManager;
    /**
     * Created lazily by requestUpdate and never cleared, so removeUpdate and later requests refer
     * to the same instance.
     */
    private LocationListener listener;

    public GpsLocationHelper(ReactContext context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void getLocationInfo(int type, Promise promise) {
        getLocationInfoByCoortype(type, promise, WGS84);
    }

    /**
     * Reject codes are "2" for another coordinate type, "3" when location access throws
     * SecurityException, and "1" when the provider has no cached fix. A null coorType is accepted
     * as wgs84.
     */
    public void getLocationInfoByCoortype(int type, Promise promise, String coorType) {
        if (coorType != null && !WGS84.equals(coorType)) {
            promise.reject("2", "unsupported coorType " + coorType);
            return;
        }
        String provider = type == 1 ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        Location location;
        try {
            location = locationManager.getLastKnownLocation(provider);
        } catch (SecurityException e) {
            promise.reject("3", e.getMessage());
            return;
        }
        if (location == null) {
            promise.reject("1", "no location from " + provider);
            return;
        }
        WritableMap map = Arguments.createMap();
        map.putDouble("latitude", location.getLatitude());
        map.putDouble("longitude", location.getLongitude());
        map.putDouble("accuracy", location.getAccuracy());
        // Milliseconds since the epoch in UTC, from Location.getTime, sent as a double.
        map.putDouble("timestamp", location.getTime());
        map.putString("coorType", WGS84);
        promise.resolve(map);
    }

    public synchronized void requestUpdate(long minTime, float minDistance, Promise promise) {
        if (listener == null) {
            listener = new LocationListener() {
                @Override
                public void onLocationChanged(Location location) {
                    // Longitude goes first and latitude second in this call.
                    GPSInfoLocationModule.sendEventToJs(location.getLongitude(), location.getLatitude());
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                @Override
                public void onProviderEnabled(String provider) {
                }

                @Override
                public void onProviderDisabled(String provider) {
                }
            };
        }
        try {
            // GPS only, whatever type the one-shot queries use, and callbacks run on the main
            // looper. A repeat call with the same listener replaces its earlier minTime and
            // minDistance rather than adding a second registration.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, minTime, minDistance, listener, Looper.getMainLooper());
            promise.resolve(true);
        } catch (RuntimeException e) {
            promise.reject("3", e.getMessage());
        }
    }

    public synchronized void removeUpdate(Promise promise) {
        if (listener != null) {
            // The listener is kept after removal so the next requestUpdate registers it again.
            // With no listener yet, the call still resolves true.
            locationManager.removeUpdates(listener);
        }
        promise.resolve(true);
    }
}
