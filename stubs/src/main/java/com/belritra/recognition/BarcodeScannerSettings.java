// Stand-in for the Belritra barcode SDK's scanner settings: the areas the engine searches, reached
// through a handle as the SDK's native calls reach them (see Native).
package com.belritra.recognition;

import android.graphics.PointF;
import android.graphics.RectF;

public class BarcodeScannerSettings {
    private final long mHandle;
    private RectF mSearchArea = new RectF(0f, 0f, 1f, 1f);
    private PointF mHotSpot = new PointF(0.5f, 0.5f);
    private int mOrientation;

    public BarcodeScannerSettings() {
        mHandle = Native.register(this);
    }

    public long getHandle() {
        return mHandle;
    }

    void setRestrictedScanArea(RectF area, PointF hotSpot, int orientation) {
        mSearchArea = new RectF(area);
        mHotSpot = new PointF(hotSpot.x, hotSpot.y);
        mOrientation = orientation;
    }

    public RectF getSearchArea() {
        return new RectF(mSearchArea);
    }

    /** Codes are only located inside the restricted area, for wide and square codes alike. */
    public RectF getCodeLocationArea1d() {
        return new RectF(mSearchArea);
    }

    public RectF getCodeLocationArea2d() {
        return new RectF(mSearchArea);
    }

    public int getCodeLocationConstraint1d() {
        return 0;
    }

    public int getCodeLocationConstraint2d() {
        return 0;
    }
}
