// Stand-in for the Belritra barcode SDK's legacy scan session type (see internal.ScanSessionImpl).
package com.zenberix.scanditsdk.interfaces;

public interface ScanSessionWrapper {
}
