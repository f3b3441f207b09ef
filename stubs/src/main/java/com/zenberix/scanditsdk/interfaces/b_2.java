// Stand-in for the Belritra barcode SDK's legacy recognised-code type, under the shrunk name its
// caller (com.belritra.barcodepicker.internal.Code) uses.
package com.zenberix.scanditsdk.interfaces;

public interface b_2 {
    String getSymbologyString();

    String getData();

    byte[] getRawByteData();
}
