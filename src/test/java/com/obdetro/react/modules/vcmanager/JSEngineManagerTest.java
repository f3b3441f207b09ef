/*
 * Checks that JSEngineManager lists a project's engine while it lives and drops it once killed.
 * The "shop" engine comes from JsHost.asProject; after the kill, TestHost.idle lets the teardown
 * finish before the list and ReactHostManager are asked again.
 */
package com.obdetro.react.modules.vcmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.init.TestHost;
import com.obdetro.react.modules.Answer;
import com.obdetro.react.monitor.JsHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JSEngineManagerTest {

    @Test
    public void aKilledEngineIsGoneFromTheLiveEngines() throws Exception {
        JSEngineManager module = new JSEngineManager(new JsHost().asProject("shop").context);
        Answer live = new Answer();
        module.getLiveJSEngines(live);
        // The list's text doubles as the assertion message, so a failure shows which engines were
        // live.
        assertTrue(live.value().toString(), live.value().toString().contains("shop"));

        Answer kill = new Answer();
        module.killJSEngine("shop", kill);
        // "succ" only reports that the kill was accepted; the engine is checked as gone after the
        // idle below.
        assertEquals("succ", kill.value());
        TestHost.idle();
        Answer after = new Answer();
        module.getLiveJSEngines(after);
        assertFalse(after.value().toString(), after.value().toString().contains("shop"));
        // Beyond the list, the host manager must no longer hold a host for the project.
        assertNull(ReactHostManager.getInstance().getHost("shop"));
    }

    @After
    public void endFlow() throws Exception {
        TestHost.endFlow();
    }
}
