// Stand-in for the Belritra barcode SDK's native (JNI) layer: the few calls the project makes,
// done in Java on objects kept in a handle table, since no native library runs here.
package com.belritra.recognition;

import android.graphics.PointF;
import android.graphics.RectF;

import java.util.HashMap;
import java.util.Map;

public class Native {
    private static final Map<Long, Object> sHandles = new HashMap<>();
    private static long sNextHandle = 1;

    static synchronized long register(Object object) {
        long handle = sNextHandle++;
        sHandles.put(handle, object);
        return handle;
    }

    private static synchronized Object get(long handle) {
        return sHandles.get(handle);
    }

    private static synchronized void delete(long handle) {
        sHandles.remove(handle);
    }

    public static long sc_point_f_make(float x, float y) {
        return register(new PointF(x, y));
    }

    public static long sc_rectangle_f_make(float x, float y, float width, float height) {
        return register(new RectF(x, y, x + width, y + height));
    }

    public static void sc_barcode_scanner_settings_set_restricted_scan_area(long settings, long area,
                                                                           long hotSpot, int orientation) {
        ((BarcodeScannerSettings) get(settings)).setRestrictedScanArea((RectF) get(area),
                (PointF) get(hotSpot), orientation);
    }

    public static void delete_ScPoint(long handle) {
        delete(handle);
    }

    public static void delete_ScRectangleF(long handle) {
        delete(handle);
    }
}
