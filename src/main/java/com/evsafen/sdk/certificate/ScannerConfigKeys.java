/*
 * Holds string constants: config keys for local package, update timeout, barcode scanner type and
 * view, and a deadline. It also holds three scanner type names, one of which, zxing, is marked
 * deprecated.
 */
package com.evsafen.sdk.certificate;

public class ScannerConfigKeys {

    public static final String LOCAL_PACKAGE_KEY = "localPackage";
    public static final String QP_UPDATE_TIMEOUT_KEY = "qpUpdateTimeout";
    public static final String BARCODE_SCANNER_TYPE_KEY = "barcodeScannerType";
    @Deprecated
    public static final String ZXING_SCANNER_TYPE = "zxing";
    public static final String WSCAN_SCANNER_TYPE = "wscan";
    public static final String BELRITRA_SCANNER_TYPE = "belritra";
    public static final String POST_BARCODE_SCANNER_TYPE_KEY = "postBarcodeScannerType";


    public static final String BARCODE_SCANNER_VIEW_KEY = "barcodeScannerView";
    public static final String BELRITRA_DEAD_LINE_KEY = "belritraDeadLine";
}
