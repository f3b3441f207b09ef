/*
 * Checks that each checksum code from 0 to 7, converted to its new value and back, returns
 * unchanged.
 */
package com.belritra.barcodepicker.internal;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ScanSettingsHelperTest {

    @Test
    public void everyOldChecksumComesBackFromItsNewValue() {
        for (int old = 0; old <= 7; old++) {
            assertEquals(old, ScanSettingsHelper.newToOldChecksum(ScanSettingsHelper.oldToNewChecksum(old)));
        }
    }
}
