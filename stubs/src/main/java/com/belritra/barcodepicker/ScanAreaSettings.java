// Stand-in for the Belritra barcode SDK's ScanAreaSettings: the search and code-location areas of
// one orientation, as ScanAreaSetup fills them.
package com.belritra.barcodepicker;

import android.graphics.RectF;

public class ScanAreaSettings {
    public RectF searchArea = new RectF();
    public RectF wideCodeLocationArea = new RectF();
    public RectF squareCodeLocationArea = new RectF();
    public int squareCodeLocationConstraint;
    public int wideCodeLocationConstraint;
}
