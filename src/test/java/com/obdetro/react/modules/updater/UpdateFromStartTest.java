/*
 * Runs the app from its launch intent against a loopback server and has the main React host ask
 * for package updates the way JS does. The update answer lists two packages whose digests do not
 * match the bytes served. The registered ResWizard observer records each completed download and
 * the final message for each dropped package. A latch lets the test wait until both packages have
 * been given up on.
 */
package com.obdetro.react.modules.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.obdetro.react.init.AppInitializer;
import com.obdetro.react.init.ReactHostManager;
import com.obdetro.react.init.TestHost;
import com.obdetro.react.modules.LoopbackServer;
import com.obdetro.react.modules.packageupdate.PackageUpdateModule;
import com.obdetro.reswizard.core.PackageUpdateObserver;
import com.obdetro.reswizard.core.ResWizard;
import com.obdetro.reswizard.core.model.Package;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The running main host: JS asks for updates, and the update answer goes to JS as an event with a map. */
@RunWith(RobolectricTestRunner.class)
public class UpdateFromStartTest {

    @Test
    public void jsAsksTheRunningHostForUpdatesAndBothPackagesAreDownloadedCheckedRetriedAndDropped() throws Exception {
        BlockingQueue<String> asked = new LinkedBlockingQueue<>();
        // The update endpoint records path and body of each request and answers with two packages;
        // "/packages/" serves the same body for both downloads.
        LoopbackServer server = new LoopbackServer().answer("/rnx_bundle/packages/", 200, "// the main project")
                .record("/reswizard/update", asked, LoopbackServer.PATH_AND_BODY, 200,
                        "{\"status\":0,\"data\":{\"packageUpdateInfo\":[" + update("shop") + "," + update("mine") + "]}}")
                .answer("/packages/", 200, "a package made by the test").takeAppRequests();
        // Sorted collections make the toString comparisons at the end independent of download
        // order.
        Set<String> downloaded = new TreeSet<>();
        Map<String, String> dropped = new TreeMap<>();
        CountDownLatch bothDropped = new CountDownLatch(2);
        ResWizard.getInstance().addUpdateObserver(new PackageUpdateObserver() {
            @Override
            public String getObserverName() {
                return "test";
            }

            @Override
            public void onDownloadProgress(Package pkg, long read, long total) {
                // Progress reports arrive in chunks; only the call where read equals total marks a
                // finished download.
                if (read == total) {
                    downloaded.add(pkg.packageId);
                }
            }

            @Override
            public void onPackageUpdated(Package pkg, String message) {
                // Called once per package when it is finally dropped; the message says why.
                dropped.put(pkg.packageId, message);
                bothDropped.countDown();
            }
        });
        Context app = RuntimeEnvironment.getApplication();
        try {
            // Opening the launch intent starts the main host, whose current React context the test
            // then drives.
            assertNotNull("no page opened", TestHost.openPage(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())));
            ReactContext main = ReactHostManager.getInstance().getManager(AppInitializer.mainProjectId).getCurrentReactContext();
            main.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("tripChanged", Arguments.createMap());
            // JS's RNXPackageModule.checkUpdate(); the answer's packages fail their digest check
            main.getNativeModule(PackageUpdateModule.class).checkUpdate();
            // Waits up to 40 seconds for both packages to be retried and dropped before the server
            // is stopped.
            assertTrue(bothDropped.await(40, TimeUnit.SECONDS));
        } finally {
            server.stop();
        }
        // The recorded update request must carry both "YOUR_PID" and "YOUR_VID" in its path or
        // body.
        String request = asked.poll();
        assertTrue(request, request.contains("YOUR_PID") && request.contains("YOUR_VID"));
        assertEquals("[mine_android, shop_android]", downloaded.toString());
        // Each package is downloaded, fails its digest check, is retried 3 times and then dropped
        // with this message.
        assertEquals("{mine_android=has been retried 3 times, shop_android=has been retried 3 times}", dropped.toString());
    }

    private static String update(String project) {
        // The "md5" field does not match the body served from "/packages/", so every download
        // fails verification.
        return "{\"packageId\":\"" + project + "_android\",\"version\":2,\"md5\":\"bm90IGl0cyBtZDU=\","
                + "\"url\":\"https://cdn.example/packages/" + project + ".qp\"}";
    }

    @After
    public void endFlow() throws Exception {
        // Ends the flow the launched page started, so hosts and state do not leak into the next
        // test.
        TestHost.endFlow();
    }
}
