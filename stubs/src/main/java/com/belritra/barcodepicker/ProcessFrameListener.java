// Stand-in for the Belritra barcode SDK's ProcessFrameListener: given each frame the engine processed.
package com.belritra.barcodepicker;

public interface ProcessFrameListener {
    void didProcess(byte[] frame, int width, int height, ScanSession session);
}
