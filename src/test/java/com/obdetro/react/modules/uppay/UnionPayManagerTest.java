/*
 * Checks UnionPayManager with no payment app installed: the install check answers false, a payment
 * is refused with "fail" and "PLUGIN_NOT_FOUND", and SE pay info answers with code "1001".
 */
package com.obdetro.react.modules.uppay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.react.modules.Answer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** No UnionPay app or plugin is installed: nothing starts, nothing is paid. */
@RunWith(RobolectricTestRunner.class)
public class UnionPayManagerTest {

    @Test
    public void payWithoutThePluginIsRefused() {
        UnionPayManager module = new UnionPayManager(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        Answer installed = new Answer();
        module.isPaymentAppInstalled(installed);
        assertEquals(false, installed.value());

        Answer pay = new Answer();
        module.startPay("tn-1", "01", pay);
        // The refusal is read only after the main looper has run its queued tasks, so an answer
        // posted there is already in place.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("fail", pay.code);
        assertEquals("PLUGIN_NOT_FOUND", pay.message);

        Answer seInfo = new Answer();
        module.getSEPayInfo(seInfo);
        // Only the code is checked here; the message of this answer is not.
        assertEquals("1001", seInfo.code);
    }
}
