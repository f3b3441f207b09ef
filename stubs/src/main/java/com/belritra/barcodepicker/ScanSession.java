// Stand-in for the Belritra barcode SDK's ScanSession: the codes of the current scan (see
// internal.ScanSessionImpl).
package com.belritra.barcodepicker;

public interface ScanSession {
}
