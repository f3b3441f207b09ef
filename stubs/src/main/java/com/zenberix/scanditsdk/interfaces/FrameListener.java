// Stand-in for the Belritra barcode SDK's legacy frame listener.
package com.zenberix.scanditsdk.interfaces;

public interface FrameListener {
    void didProcess(byte[] frame, int width, int height, ScanSessionWrapper session);
}
