/*
 * Round-trips a format through its enum ordinal, so toCodeType(QR_CODE) passed to map gives
 * "QR_CODE"; both sides must use the same BarcodeFormat declaration order.
 */
package com.evsafen.scan;

import com.google.zxing.BarcodeFormat;

/**
 * Names the code type of a decode result (DecodeCodeInfo.getCodeType()) as the scanner views
 * report it to JS: the code type is the ordinal of ZXing's BarcodeFormat, and the name is that
 * format's name ("QR_CODE", "CODE_128", ...).
 */
public class CodeTypeMapper {

    public static int toCodeType(BarcodeFormat format) {
        return format.ordinal();
    }

    public static String map(int codeType) {
        BarcodeFormat[] formats = BarcodeFormat.values();
        // Negative or too-large numbers give "UNKNOWN" instead of throwing.
        if (codeType >= 0 && codeType < formats.length) {
            return formats[codeType].name();
        }
        return "UNKNOWN";
    }
}
