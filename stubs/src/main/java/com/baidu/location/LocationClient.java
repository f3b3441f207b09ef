// Stand-in for the Baidu location SDK's LocationClient. It has no positioning engine or server of its own: it
// reads the platform's last known fix (android.location.LocationManager; the GPS provider only when the option
// opens GPS, outside Battery_Saving mode and with fine-location permission, the network provider with either
// location permission), takes the newer one, converts it from WGS84 to the option's coordinate type (public
// WGS84 -> GCJ-02 -> BD-09 formulas; "bd09" as an ellipsoidal Mercator on the WGS84 ellipsoid) and posts it
// to the registered listeners on the main thread, with locType 61 (GPS) or 161 (network).
// Each start() or restart() delivers at most one fix (the scan span is held, not repeated); with no permission
// or no platform fix nothing is delivered, as on a phone that cannot locate itself. stop() drops a pending fix.
package com.baidu.location;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.baidu.mapapi.model.LatLng;
import com.baidu.mapapi.utils.CoordinateConverter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public final class LocationClient {
    private static final int TYPE_GPS = 61;
    private static final int TYPE_NETWORK = 161;
    private static final double A = 6378137.0;
    private static final double E = 0.0818191908426;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDLocationListener listener) {
        synchronized (listeners) {
            if (listener != null && !listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }

    public void unRegisterLocationListener(BDLocationListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    public void setLocOption(LocationClientOption option) {
        if (option != null) {
            this.option = option;
        }
    }

    public void start() {
        final BDLocation fix = platformFix();
        // With no fix, this stub returns without calling any listener, whereas the Baidu SDK
        // reports a failed locate to its listeners through an error locType.
        if (fix == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<BDLocationListener> targets;
                synchronized (listeners) {
                    targets = new ArrayList<>(listeners);
                }
                for (BDLocationListener listener : targets) {
                    listener.onReceiveLocation(fix);
                }
            }
        });
    }

    public void stop() {
        mainHandler.removeCallbacksAndMessages(null);
    }

    public void restart() {
        stop();
        start();
    }

    private BDLocation platformFix() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            return null;
        }
        boolean fine = granted(Manifest.permission.ACCESS_FINE_LOCATION);
        boolean coarse = fine || granted(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location gps = null;
        Location network = null;
        if (fine && option.openGps && option.locationMode != LocationClientOption.LocationMode.Battery_Saving) {
            gps = lastKnown(manager, LocationManager.GPS_PROVIDER);
        }
        if (coarse) {
            network = lastKnown(manager, LocationManager.NETWORK_PROVIDER);
        }
        if (gps != null && (network == null || gps.getTime() >= network.getTime())) {
            return toBDLocation(gps, TYPE_GPS);
        }
        return network == null ? null : toBDLocation(network, TYPE_NETWORK);
    }

    private boolean granted(String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private static Location lastKnown(LocationManager manager, String provider) {
        try {
            return manager.getLastKnownLocation(provider);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private BDLocation toBDLocation(Location fix, int locType) {
        BDLocation location = new BDLocation();
        LatLng gcj = wgs84ToGcj02(fix.getLatitude(), fix.getLongitude());
        String coorType = option.coorType;
        if ("bd09ll".equals(coorType) || "bd09".equals(coorType)) {
            LatLng bd = new CoordinateConverter().from(CoordinateConverter.CoordType.COMMON).coord(gcj).convert();
            if ("bd09".equals(coorType)) {
                double phi = Math.toRadians(bd.latitude);
                double es = E * Math.sin(phi);
                location.longitude = A * Math.toRadians(bd.longitude);
                location.latitude = A * Math.log(Math.tan(Math.PI / 4 + phi / 2) * Math.pow((1 - es) / (1 + es), E / 2));
            } else {
                location.latitude = bd.latitude;
                location.longitude = bd.longitude;
            }
        } else {
            coorType = "gcj02";
            location.latitude = gcj.latitude;
            location.longitude = gcj.longitude;
        }
        location.coorType = coorType;
        location.locType = locType;
        location.radius = fix.hasAccuracy() ? fix.getAccuracy() : 0f;
        if (option.needAltitude && fix.hasAltitude()) {
            location.altitude = fix.getAltitude();
        }
        location.speed = fix.hasSpeed() ? fix.getSpeed() * 3.6f : 0f;
        location.direction = fix.hasBearing() ? fix.getBearing() : 0f;
        location.time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(fix.getTime()));
        return location;
    }

    // The public WGS84 -> GCJ-02 offset formula; points outside China are not shifted.
    private static LatLng wgs84ToGcj02(double lat, double lng) {
        if (lng < 72.004 || lng > 137.8347 || lat < 0.8293 || lat > 55.8271) {
            return new LatLng(lat, lng);
        }
        double a = 6378245.0;
        double ee = 0.00669342162296594323;
        double x = lng - 105.0;
        double y = lat - 35.0;
        double dLat = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0
                + (160.0 * Math.sin(y / 12.0 * Math.PI) + 320.0 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        double dLng = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
                + (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0
                + (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0
                + (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        double radLat = Math.toRadians(lat);
        double magic = 1 - ee * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        dLat = (dLat * 180.0) / ((a * (1 - ee)) / (magic * sqrtMagic) * Math.PI);
        dLng = (dLng * 180.0) / (a / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new LatLng(lat + dLat, lng + dLng);
    }
}
