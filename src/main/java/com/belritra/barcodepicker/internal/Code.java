/*
 * Wraps a recognized Barcode and exposes its symbology name, text, raw bytes, location and decoded
 * state through the b_2 interface, with each accessor delegating to the wrapped object. The static
 * symbologyToString turns a numeric symbology plus a GS1 flag into a name string and can be used
 * without an instance.
 */
package com.belritra.barcodepicker.internal;

import com.zenberix.scanditsdk.interfaces.b_2;
import com.belritra.recognition.Barcode;
import com.belritra.recognition.Quadrilateral;

/**
 * Class for recognized Barcodes.
 *
 */
public class Code implements b_2 {

	public static enum Hint {
		RECOGNIZED_WITH_LOCATION, RECOGNIZED_WITHOUT_LOCATION, NEARLY_RECOGNIZED_WITH_LOCATION, LOCATED_WITH_LOW_CONFIDENCE, LOCATED_WITH_HIGH_CONFIDENCE, NO_BARCODE, UNKNOWN
	}

	/**
	 * The wrapped barcode. Every accessor dereferences it, so the constructor needs a non-null
	 * Barcode or each call will throw NullPointerException.
	 */
	Barcode mCode = null;

	public Code(Barcode code) {
		mCode = code;
	}

    /**
     * Compares the symbology against each constant in turn and returns at the first match; any
     * value not listed yields "UNKNOWN". The GS1 flag is consulted only for CODE128, QR and
     * DATA_MATRIX: for example, DATA_MATRIX with the flag true gives "GS1-DATAMATRIX" and with
     * false gives "DATAMATRIX".
     */
    public static String symbologyToString(int symbology, boolean isGs1DataCarrier) {
        if (symbology == Barcode.SYMBOLOGY_EAN13) return "";
        if (symbology == Barcode.SYMBOLOGY_EAN8) return "";
        if (symbology == Barcode.SYMBOLOGY_UPCA) return "";
        if (symbology == Barcode.SYMBOLOGY_UPCE) return "UPCE";
        if (symbology == Barcode.SYMBOLOGY_CODE11) return "CODE11";
        if (symbology == Barcode.SYMBOLOGY_CODE128) return isGs1DataCarrier ? "" : "CODE128";
        if (symbology == Barcode.SYMBOLOGY_CODE25) return "CODE25";
        if (symbology == Barcode.SYMBOLOGY_CODE39) return "CODE39";
        if (symbology == Barcode.SYMBOLOGY_CODE93) return "CODE93";
        if (symbology == Barcode.SYMBOLOGY_INTERLEAVED_2_OF_5) return "";
        if (symbology == Barcode.SYMBOLOGY_QR) return isGs1DataCarrier ? "" : "";
        if (symbology == Barcode.SYMBOLOGY_DATA_MATRIX) return isGs1DataCarrier ? "GS1-DATAMATRIX" : "DATAMATRIX";
        if (symbology == Barcode.SYMBOLOGY_MSI_PLESSEY) return "";
        if (symbology == Barcode.SYMBOLOGY_PDF417) return "PDF417";
        if (symbology == Barcode.SYMBOLOGY_MICRO_PDF417) return "MICROPDF417";
        if (symbology == Barcode.SYMBOLOGY_GS1_DATABAR) return "GS1-DATABAR";
        if (symbology == Barcode.SYMBOLOGY_GS1_DATABAR_EXPANDED) return "GS1-DATABAR-EXPANDED";
        if (symbology == Barcode.SYMBOLOGY_GS1_DATABAR_LIMITED) return "GS1-DATABAR-LIMITED";
        if (symbology == Barcode.SYMBOLOGY_CODABAR) return "CODABAR";
        if (symbology == Barcode.SYMBOLOGY_AZTEC) return "";
        if (symbology == Barcode.SYMBOLOGY_MAXICODE) return "MAXICODE";
        if (symbology == Barcode.SYMBOLOGY_TWO_DIGIT_ADD_ON) return "TWO-DIGIT-ADD-ON";
        if (symbology == Barcode.SYMBOLOGY_FIVE_DIGIT_ADD_ON) return "FIVE-DIGIT-ADD-ON";
        if (symbology == Barcode.SYMBOLOGY_KIX) return "";
        if (symbology == Barcode.SYMBOLOGY_RM4SCC) return "";
        return "UNKNOWN";
    }

	@Override
	public String getSymbologyString() {
		// Both the symbology and the GS1 flag come from the wrapped barcode, so GS1 data carriers
		// get their own name where the mapping has one.
		return symbologyToString(mCode.getSymbology(),
				mCode.isGs1DataCarrier());
	}

	@Override
	public String getData() {
		return this.mCode.getData();
	}
	
	@Override
	public byte[] getRawByteData() {
		return mCode.getRawData();
	}

	/**
	 * Returns the Barcode location as Quadrilateral.
	 *
	 * @return The Barcode Location.
	 */
	public Quadrilateral getLocation( ) {
		return mCode.getLocation();
	}
	
	/**
	 * Reports the wrapped barcode's recognized state, which lets a caller tell decoded codes apart
	 * from ones that carry only a location.
	 */
	public boolean isDecoded() {
		return mCode.isRecognized();
	}
	
}
