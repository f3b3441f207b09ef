/*
 * Checks BarcodeModule's saved content and code generation. Base64 content is saved and given back
 * unchanged for a user id made only of digits. An 18-digit barcode is generated for that id. An id
 * containing a letter is rejected by both getContent and genBarcode, with different codes.
 */
package com.obdetro.react.modules.qrcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.evsafen.sdk.uelog.UELogHelper;
import com.evsafen.sdk.utils.SharedPreferenceUtil;
import com.evsafen.sdk.utils.SharedPreferencesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BarcodeModuleTest {

    @Test
    public void savedContentGivesBarcodesForDigitIdsOnly() {
        ScanTestHost host = new ScanTestHost();
        // the SDK as the app starts it; logs would go to loopback only
        SharedPreferencesUtil.initialize(host.context);
        SharedPreferenceUtil.init(host.context);
        UELogHelper.init(host.context, false, 600000, "http://127.0.0.1:9/uelog");
        BarcodeModule module = new BarcodeModule(host.context);
        byte[] content = "member-7731".getBytes();
        ScanTestHost.Answer saved = new ScanTestHost.Answer();
        // NO_WRAP keeps the base64 on one line; decoding below with DEFAULT accepts it either way.
        module.saveContent(Base64.encodeToString(content, Base64.NO_WRAP), saved);
        // An Answer holds {resolve, value}, so index 1 is the module's success text.
        assertEquals("succ", saved.value[1]);

        ScanTestHost.Answer got = new ScanTestHost.Answer();
        module.getContent("20230001", "", got);
        assertArrayEquals(content, Base64.decode((String) got.value[1], Base64.DEFAULT));
        ScanTestHost.Answer code = new ScanTestHost.Answer();
        module.genBarcode("20230001", code);
        assertEquals("resolve", code.value[0]);
        // Only the shape is checked: exactly 18 decimal digits.
        assertTrue(((String) code.value[1]).matches("\\d{18}"));

        ScanTestHost.Answer badGet = new ScanTestHost.Answer();
        // One letter in the id is enough for rejection, with code fail and its message.
        module.getContent("2023A001", "", badGet);
        assertArrayEquals(new Object[]{"reject", "fail", "uid not all digit.."}, badGet.value);
        ScanTestHost.Answer badGen = new ScanTestHost.Answer();
        module.genBarcode("2023A001", badGen);
        assertEquals("reject", badGen.value[0]);
        // genBarcode rejects with code -1, where getContent uses fail.
        assertEquals("-1", badGen.value[1]);
    }
}
