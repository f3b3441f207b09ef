/*
 * Checks what the application's start leaves behind. The test host is idled, then four things are
 * asserted: the application class, the splash image id, the main project's React host and one log
 * line. Log calls are captured by wrapping the current Logger printer in a dynamic proxy. The
 * proxy records the first two arguments of each call and then forwards the call, so logging still
 * reaches the original backend.
 */
package com.garronix.customer.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obdetro.react.init.AppInitializer;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.init.TestHost;
import com.evsafen.sdk.utils.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void startRunsTheInitTasksAndLogsTheTwoIconStatus() {
        final List<String> logs = new ArrayList<>();
        final Logger.LogBackend printer = Logger.getPrinter();
        Logger.setPrinter((Logger.LogBackend) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class[]{Logger.LogBackend.class}, (proxy, method, args) -> {
                    // Only calls with at least two arguments are recorded, joined as "first:
                    // second". The expected "TWO_ICON_LOG: no_entry" comes from a call passing
                    // those two values first.
                    if (args != null && args.length > 1) {
                        logs.add(args[0] + ": " + args[1]);
                    }
                    return method.invoke(printer, args);
                }));
        // The printer is swapped before idling so any log made while queued work runs goes through
        // the proxy.
        TestHost.idle();
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        assertEquals(Integer.MIN_VALUE, AppInitializer.splashImageId);
        assertNotNull(ReactHostManager.getInstance().getHost(AppInitializer.mainProjectId));
        // The captured list is the failure message, so a missing entry shows every line that was
        // logged.
        assertTrue(logs.toString(), logs.contains("TWO_ICON_LOG: no_entry"));
    }
}
