/*
 * Translates between two numbering schemes, both statelessly. Checksums convert both ways between
 * old integer codes 0–7 and the SymbologySettings checksum constants. Symbologies convert one way,
 * from the older Symbology enum to Barcode symbology constants.
 */
package com.belritra.barcodepicker.internal;

import com.zenberix.scanditsdk.interfaces.BelritraSDK;
import com.belritra.recognition.Barcode;
import com.belritra.recognition.SymbologySettings;

public class ScanSettingsHelper {
    
    /**
     * Old codes 1 to 7 map in order to MOD_10, MOD_11, MOD_1010, MOD_1110, MOD_103, MOD_47 and
     * MOD_43. Code 0 and any out-of-range value, such as -1 or 8, become CHECKSUM_NONE.
     */
    public static int oldToNewChecksum(int checksum) {
        int sym;
        switch(checksum) {
        case 1: sym = SymbologySettings.CHECKSUM_MOD_10; break;
        case 2: sym = SymbologySettings.CHECKSUM_MOD_11; break;
        case 3: sym = SymbologySettings.CHECKSUM_MOD_1010; break;
        case 4: sym = SymbologySettings.CHECKSUM_MOD_1110; break;
        case 5: sym = SymbologySettings.CHECKSUM_MOD_103; break;
        case 6: sym = SymbologySettings.CHECKSUM_MOD_47; break;
        case 7: sym = SymbologySettings.CHECKSUM_MOD_43; break;
        case 0:
        default: sym = SymbologySettings.CHECKSUM_NONE; break;
        }
        return sym;
    }
    
    /**
     * Reverses oldToNewChecksum for the seven checksum constants; for example, CHECKSUM_MOD_47
     * gives 6. Any other input, including CHECKSUM_NONE, returns SymbologySettings.CHECKSUM_NONE.
     */
    public static int newToOldChecksum(int checksum) {
        int sym;
        if(checksum == SymbologySettings.CHECKSUM_MOD_10) {
            sym = 1;
        } else if(checksum == SymbologySettings.CHECKSUM_MOD_11) {
            sym = 2;
        } else if(checksum == SymbologySettings.CHECKSUM_MOD_1010) {
            sym = 3;
        } else if(checksum == SymbologySettings.CHECKSUM_MOD_1110) {
            sym = 4;
        } else if(checksum == SymbologySettings.CHECKSUM_MOD_103) {
            sym = 5;
        } else if(checksum == SymbologySettings.CHECKSUM_MOD_47) {
            sym = 6;
        } else if(checksum == SymbologySettings.CHECKSUM_MOD_43) {
            sym = 7;
        } else {
            sym = SymbologySettings.CHECKSUM_NONE;
        }
        return sym;
    }
    
    /**
     * Most enum names map to the Barcode constant of the same name, except UPC12 to SYMBOLOGY_UPCA
     * and ITF to SYMBOLOGY_INTERLEAVED_2_OF_5. A null argument makes the enum switch throw
     * NullPointerException.
     */
    public static int oldToNewSymbology(BelritraSDK.Symbology symbology) {
        int sym;
        switch(symbology) {
        case EAN13: sym = Barcode.SYMBOLOGY_EAN13; break;
        case UPC12: sym = Barcode.SYMBOLOGY_UPCA; break;
        case UPCE: sym = Barcode.SYMBOLOGY_UPCE; break;
        case CODE39: sym = Barcode.SYMBOLOGY_CODE39; break;
        case PDF417: sym = Barcode.SYMBOLOGY_PDF417; break;
        case MICRO_PDF417: sym = Barcode.SYMBOLOGY_MICRO_PDF417; break;
        case DATAMATRIX: sym = Barcode.SYMBOLOGY_DATA_MATRIX; break;
        case QR: sym = Barcode.SYMBOLOGY_QR; break;
        case ITF: sym = Barcode.SYMBOLOGY_INTERLEAVED_2_OF_5; break;
        case CODE11: sym = Barcode.SYMBOLOGY_CODE11; break;
        case CODE128: sym = Barcode.SYMBOLOGY_CODE128; break;
        case CODE25: sym = Barcode.SYMBOLOGY_CODE25; break;
        case CODE93: sym = Barcode.SYMBOLOGY_CODE93; break;
        case MSI_PLESSEY: sym = Barcode.SYMBOLOGY_MSI_PLESSEY; break;
        case GS1_DATABAR: sym = Barcode.SYMBOLOGY_GS1_DATABAR; break;
        case GS1_DATABAR_EXPANDED: sym = Barcode.SYMBOLOGY_GS1_DATABAR_EXPANDED; break;
        case GS1_DATABAR_LIMITED: sym = Barcode.SYMBOLOGY_GS1_DATABAR_LIMITED; break;
        case CODABAR: sym = Barcode.SYMBOLOGY_CODABAR; break;
        case EAN8: sym = Barcode.SYMBOLOGY_EAN8; break;
        case AZTEC: sym = Barcode.SYMBOLOGY_AZTEC; break;
        case MAXICODE: sym = Barcode.SYMBOLOGY_MAXICODE; break;
        case TWO_DIGIT_ADD_ON: sym = Barcode.SYMBOLOGY_TWO_DIGIT_ADD_ON; break;
        case FIVE_DIGIT_ADD_ON: sym = Barcode.SYMBOLOGY_FIVE_DIGIT_ADD_ON; break;
        case KIX: sym = Barcode.SYMBOLOGY_KIX; break;
        case RM4SCC: sym = Barcode.SYMBOLOGY_RM4SCC; break;
        // Enum values without a case of their own map to SYMBOLOGY_UNKNOWN instead of failing.
        default: sym = Barcode.SYMBOLOGY_UNKNOWN;
        }
        return sym;
    }
    
}
