// Stand-in for the Belritra barcode SDK's legacy scan listener.
package com.zenberix.scanditsdk.interfaces;

public interface ScanListener {
    void didScan(ScanSessionWrapper session);
}
