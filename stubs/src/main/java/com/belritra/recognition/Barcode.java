// Stand-in for the Belritra barcode SDK's recognised barcode: holds what the engine found in a frame
// (symbology, raw bytes, location). The stand-in engine decodes nothing, so it never makes one.
package com.belritra.recognition;

import java.nio.charset.Charset;

public class Barcode {
    public static final int SYMBOLOGY_UNKNOWN = 0;
    public static final int SYMBOLOGY_EAN13 = 1;
    public static final int SYMBOLOGY_EAN8 = 2;
    public static final int SYMBOLOGY_UPCA = 3;
    public static final int SYMBOLOGY_UPCE = 4;
    public static final int SYMBOLOGY_CODE11 = 5;
    public static final int SYMBOLOGY_CODE128 = 6;
    public static final int SYMBOLOGY_CODE25 = 7;
    public static final int SYMBOLOGY_CODE39 = 8;
    public static final int SYMBOLOGY_CODE93 = 9;
    public static final int SYMBOLOGY_INTERLEAVED_2_OF_5 = 10;
    public static final int SYMBOLOGY_QR = 11;
    public static final int SYMBOLOGY_DATA_MATRIX = 12;
    public static final int SYMBOLOGY_MSI_PLESSEY = 13;
    public static final int SYMBOLOGY_PDF417 = 14;
    public static final int SYMBOLOGY_MICRO_PDF417 = 15;
    public static final int SYMBOLOGY_GS1_DATABAR = 16;
    public static final int SYMBOLOGY_GS1_DATABAR_EXPANDED = 17;
    public static final int SYMBOLOGY_GS1_DATABAR_LIMITED = 18;
    public static final int SYMBOLOGY_CODABAR = 19;
    public static final int SYMBOLOGY_AZTEC = 20;
    public static final int SYMBOLOGY_MAXICODE = 21;
    public static final int SYMBOLOGY_TWO_DIGIT_ADD_ON = 22;
    public static final int SYMBOLOGY_FIVE_DIGIT_ADD_ON = 23;
    public static final int SYMBOLOGY_KIX = 24;
    public static final int SYMBOLOGY_RM4SCC = 25;

    private final int mSymbology;
    private final byte[] mRawData;
    private final Quadrilateral mLocation;
    private final boolean mRecognized;
    private final boolean mGs1DataCarrier;

    public Barcode(int symbology, byte[] rawData, Quadrilateral location, boolean recognized,
                   boolean gs1DataCarrier) {
        mSymbology = symbology;
        mRawData = rawData;
        mLocation = location;
        mRecognized = recognized;
        mGs1DataCarrier = gs1DataCarrier;
    }

    public int getSymbology() {
        return mSymbology;
    }

    public boolean isGs1DataCarrier() {
        return mGs1DataCarrier;
    }

    public String getData() {
        return mRawData == null ? null : new String(mRawData, Charset.forName("UTF-8"));
    }

    public byte[] getRawData() {
        return mRawData;
    }

    public Quadrilateral getLocation() {
        return mLocation;
    }

    public boolean isRecognized() {
        return mRecognized;
    }
}
