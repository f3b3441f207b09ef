// Stand-in for the Belritra barcode SDK's per-symbology settings: checksum flags and the symbol
// counts a symbology accepts, held for the engine.
package com.belritra.recognition;

public class SymbologySettings {
    public static final int CHECKSUM_NONE = 0;
    public static final int CHECKSUM_MOD_10 = 1;
    public static final int CHECKSUM_MOD_11 = 2;
    public static final int CHECKSUM_MOD_47 = 4;
    public static final int CHECKSUM_MOD_43 = 8;
    public static final int CHECKSUM_MOD_103 = 16;
    public static final int CHECKSUM_MOD_1010 = 32;
    public static final int CHECKSUM_MOD_1110 = 64;

    private final int mSymbology;
    private short[] mActiveSymbolCounts = new short[0];

    public SymbologySettings(int symbology) {
        mSymbology = symbology;
    }

    public void setActiveSymbolCounts(short[] counts) {
        mActiveSymbolCounts = counts == null ? new short[0] : counts.clone();
    }
}
