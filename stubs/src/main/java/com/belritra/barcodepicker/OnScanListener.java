// Stand-in for the Belritra barcode SDK's OnScanListener: told of each scan session with new codes.
package com.belritra.barcodepicker;

public interface OnScanListener {
    void didScan(ScanSession session);
}
