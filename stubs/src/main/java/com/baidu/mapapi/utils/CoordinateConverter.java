// Stand-in for the Baidu map SDK's CoordinateConverter, for the two source types the project converts to bd09ll:
// COMMON (GCJ-02) by the public GCJ-02 -> BD-09 formula, and BD09MC (Baidu Mercator metres) by inverting an
// ellipsoidal Mercator on the WGS84 ellipsoid, which approximates the SDK's own Mercator to within metres.
// convert() gives null while no source type or no point is set.
package com.baidu.mapapi.utils;

import com.baidu.mapapi.model.LatLng;

public class CoordinateConverter {
    private static final double X_PI = Math.PI * 3000.0 / 180.0;
    private static final double A = 6378137.0;
    private static final double E = 0.0818191908426;

    public enum CoordType {
        COMMON,
        BD09MC
    }

    private CoordType from;
    private LatLng coord;

    public CoordinateConverter from(CoordType from) {
        this.from = from;
        return this;
    }

    public CoordinateConverter coord(LatLng coord) {
        this.coord = coord;
        return this;
    }

    public LatLng convert() {
        if (from == null || coord == null) {
            return null;
        }
        return from == CoordType.COMMON ? gcj02ToBd09(coord) : mercatorToBd09(coord);
    }

    private static LatLng gcj02ToBd09(LatLng p) {
        double x = p.longitude;
        double y = p.latitude;
        double z = Math.sqrt(x * x + y * y) + 0.00002 * Math.sin(y * X_PI);
        double theta = Math.atan2(y, x) + 0.000003 * Math.cos(x * X_PI);
        return new LatLng(z * Math.sin(theta) + 0.006, z * Math.cos(theta) + 0.0065);
    }

    // A Mercator point arrives as LatLng(y metres, x metres), the way the location SDK reports it.
    private static LatLng mercatorToBd09(LatLng p) {
        double lng = Math.toDegrees(p.longitude / A);
        double t = Math.exp(-p.latitude / A);
        double phi = Math.PI / 2 - 2 * Math.atan(t);
        for (int i = 0; i < 10; i++) {
            double es = E * Math.sin(phi);
            phi = Math.PI / 2 - 2 * Math.atan(t * Math.pow((1 - es) / (1 + es), E / 2));
        }
        return new LatLng(Math.toDegrees(phi), lng);
    }
}
