/*
 * Works out the scan-area settings for the scanner, expressed in the coordinate space of a given
 * Matrix. If the ScanSettings hold area settings for the current display orientation, their
 * rectangles are mapped through the matrix and returned. Otherwise the active scanning area and
 * hot spot are mapped and written into the native barcode-scanner settings as a restricted scan
 * area, and the resulting areas are read back from those settings. A missing Context counts as
 * landscape.
 */
package com.belritra.barcodepicker;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

import com.belritra.base.system.SbSystemUtils;
import com.belritra.recognition.BarcodeScannerSettings;
import com.belritra.recognition.Native;

public class ScanAreaSetup {
    
    /**
     * Builds a new ScanAreaSettings and leaves the input untouched. The three rectangles are
     * mapped through the matrix into the new object's rects, while the two constraints are copied
     * unchanged because they are not geometry.
     */
    private static ScanAreaSettings transformScanAreaSettings(Matrix transform, ScanAreaSettings settings) {
        ScanAreaSettings transformedSettings = new ScanAreaSettings();
        
        transform.mapRect(transformedSettings.searchArea, settings.searchArea);
        transform.mapRect(transformedSettings.wideCodeLocationArea, settings.wideCodeLocationArea);
        transform.mapRect(transformedSettings.squareCodeLocationArea, settings.squareCodeLocationArea);
        transformedSettings.squareCodeLocationConstraint = settings.squareCodeLocationConstraint;
        transformedSettings.wideCodeLocationConstraint = settings.wideCodeLocationConstraint;
        
        return transformedSettings;
    }
    
    public static ScanAreaSettings getTransformedScanAreaSettings(Context context, Matrix transform,
                                                                  ScanSettings settings) {
        PointF hotSpot = settings.getScanningHotSpot();
        
        boolean landscape = false;
        // A null context makes landscape true, so callers without a Context always get the
        // landscape path.
        if(context == null || SbSystemUtils.isDisplayLandscape(context)) {
            landscape = true;
        }
        
        ScanAreaSettings ret;
        // Settings for the current orientation take precedence. The native path is taken whenever
        // that orientation's settings are null, even if the other orientation has some.
        if(landscape && settings.getAreaSettingsLandscape() != null) {
            ret = transformScanAreaSettings(transform, settings.getAreaSettingsLandscape());
        } else if(!landscape && settings.getAreaSettingsPortrait() != null) {
            ret = transformScanAreaSettings(transform, settings.getAreaSettingsPortrait());
        } else {
            RectF currentArea;
            if(landscape) {
                currentArea = settings.getActiveScanningArea(0);
            } else {
                currentArea = settings.getActiveScanningArea(1);
            }

            RectF transformedArea = new RectF();
            transform.mapRect(transformedArea, currentArea);

            // Matrix.mapPoints maps an interleaved x,y array in place, so afterwards hotspotData
            // holds the mapped hot spot; for example, a matrix scaling by 2 turns (0.5, 0.5) into
            // (1.0, 1.0).
            float[] hotspotData = new float[] { hotSpot.x, hotSpot.y };
            transform.mapPoints(hotspotData);

            long transformedHotSpot = Native.sc_point_f_make(hotspotData[0], hotspotData[1]);
            // The native rectangle is built from left/top plus width/height, not right/bottom.
            long transformedScanArea = Native.sc_rectangle_f_make(transformedArea.left, transformedArea.top,
                                                                  transformedArea.width(), transformedArea.height());

            int orientation;
            // The native orientation flag is 1 for landscape and 0 for portrait, the reverse of
            // the index passed to getActiveScanningArea above.
            if(landscape) {
                orientation = 1;
            } else {
                orientation = 0;
            }

            long scanSettingsHandle = settings.getBarcodeScannerSettings().getHandle();
            Native.sc_barcode_scanner_settings_set_restricted_scan_area(scanSettingsHandle,
                    transformedScanArea, transformedHotSpot, orientation);

            // Both native handles are released only after the setter call that uses them, and are
            // invalid from here on.
            Native.delete_ScPoint(transformedHotSpot);
            Native.delete_ScRectangleF(transformedScanArea);

            // The areas are read only after the restricted scan area has been set, so they come
            // from the updated settings object. They are returned as read, without going through
            // the transform again.
            ScanAreaSettings areaSettings = new ScanAreaSettings();
            BarcodeScannerSettings scannerSettings = settings.getBarcodeScannerSettings();
            areaSettings.wideCodeLocationArea = scannerSettings.getCodeLocationArea1d();
            areaSettings.squareCodeLocationArea = scannerSettings.getCodeLocationArea2d();
            areaSettings.searchArea = scannerSettings.getSearchArea();
            areaSettings.squareCodeLocationConstraint = scannerSettings.getCodeLocationConstraint2d();
            areaSettings.wideCodeLocationConstraint = scannerSettings.getCodeLocationConstraint1d();
            ret = areaSettings;
        }
        
        return ret;
    }

}
