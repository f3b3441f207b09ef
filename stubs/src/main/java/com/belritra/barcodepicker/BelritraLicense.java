// Stand-in for the Belritra barcode SDK's licence: keeps the app key the code gives and checks it
// when scanning starts. The stand-in holds no means to verify a key, so the check refuses every
// key (a missing one and any other alike) and the engine then decodes nothing.
package com.belritra.barcodepicker;

import com.belritra.recognition.ContextStatusException;

public class BelritraLicense {
    private static String sAppKey;

    public static void setAppKey(String appKey) {
        sAppKey = appKey;
    }

    public static String getAppKey() {
        return sAppKey;
    }

    /** Returns why the key is refused; a valid key would give null, and none is valid here. */
    public static ContextStatusException check(String appKey) {
        if (appKey == null || appKey.trim().isEmpty()) {
            return new ContextStatusException("No licence key was set; scanning is disabled.");
        }
        return new ContextStatusException("The licence key is invalid; scanning is disabled.");
    }
}
