/*
 * Checks the payment module on a device without its app. The install check answers false, an empty
 * sign string rejects with code 2, and a non-empty one rejects with code 3.
 */
package com.obdetro.react.modules.alipay;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.react.modules.Answer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The phone has no Alipay app: it is reported missing and no authorization starts. */
@RunWith(RobolectricTestRunner.class)
public class AlipayModuleTest {

    @Test
    public void withoutAlipayNothingIsAuthorized() {
        AlipayModule module = new AlipayModule(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        Answer installed = new Answer();
        module.isAlipayInstall(installed);
        // value is the first argument that was given to the callback or promise, here the Boolean
        // false.
        assertEquals(false, installed.value());

        Answer noParams = new Answer();
        // Codes are compared as the strings reject was given; an empty string and a non-empty one
        // end in different codes.
        module.avoidPasswordPaymentSignedAuthorization("", noParams);
        assertEquals("2", noParams.code);
        Answer noPage = new Answer();
        module.avoidPasswordPaymentSignedAuthorization("sign_params=x", noPage);
        assertEquals("3", noPage.code);
    }
}
