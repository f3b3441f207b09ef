/*
 * Checks that ConfigCenterModule.getConfig answers JS with the key-value data ConfigCenter holds.
 * Before any fetch it answers an empty map. Once ConfigCenter fetches from a loopback server that
 * answers ret true with data name x, it answers a map with name x.
 */
package com.obdetro.react.modules.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.evsafen.sdk.certificate.ConfigCenter;
import com.evsafen.sdk.certificate.ConfigCenterTest;
import com.facebook.react.bridge.ReactApplicationContext;
import com.obdetro.react.modules.Answer;
import com.obdetro.react.modules.LoopbackServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


@RunWith(RobolectricTestRunner.class)
public class ConfigCenterModuleTest {

    @Test
    public void theServersConfigIsHandedToJsAndNoneYetIsAnEmptyMap() throws Exception {
        ConfigCenterModule module = new ConfigCenterModule(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        Answer none = new Answer();
        module.getConfig(none);
        assertFalse(none.map().keySetIterator().hasNextKey());

        LoopbackServer server = new LoopbackServer()
                .answer("/", 200, "{\"ret\":true,\"data\":{\"name\":\"x\"}}");
        ConfigCenterTest.redirectTo(server.port());
        ConfigCenter config = ConfigCenter.getInstance();
        config.init(RuntimeEnvironment.getApplication(), 120000);
        // The value shows up some time after init returns, so this polls up to 100 times at 50 ms,
        // about 5 s, until name is there.
        for (int i = 0; i < 100 && config.getString("name", null) == null; i++) {
            Thread.sleep(50);
        }
        Answer got = new Answer();
        module.getConfig(got);
        assertEquals("x", got.map().getString("name"));
        server.stop();
    }
}
