/*
 * Checks that RnxBridge.sendBroadcast rejects with code "1001" when a bare application context has
 * no React engine running to deliver the event map to.
 */
package com.obdetro.react.modules.rnxbridgemodule;

import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.react.modules.Answer;
import com.obdetro.react.modules.TypedMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RnxBridgeTest {

    @Test
    public void aMessageWithNoLiveEngineIsRefused() {
        RnxBridge module = new RnxBridge(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        Answer sent = new Answer();
        // The first argument lists the targets and the second is the event map; with no engine
        // started by this test, nothing can receive it.
        module.sendBroadcast(JavaOnlyArray.of("shop"), TypedMap.of("event", "cartChanged"), sent);
        assertEquals("1001", sent.code);
    }
}
