/*
 * Runs ResWizard's update check against a local HttpServer and follows a package whose downloaded
 * bytes fail their check. The server answers the update query with one package, demo_android
 * version 2, and then serves its bytes. Each handler logs its request into asked, and an observer
 * records finished downloads and the final failure message. The test waits on latches, first for
 * the start-up work and then for the drop, and afterwards checks the request log, the message, and
 * that no package of that id is loaded.
 */
package com.obdetro.reswizard.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obdetro.react.modules.LoopbackServer;
import com.obdetro.reswizard.core.model.Package;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ResWizardTest {

    @Test
    public void anUpdateIsAskedForAndDownloadedAndAPackageFailingItsCheckIsRetriedThenDropped() throws Exception {
        byte[] pack = "a package made by the test".getBytes("UTF-8");
        // Copy-on-write lists, because server threads and the observer's thread add to them while
        // the test thread reads them.
        List<String> asked = new CopyOnWriteArrayList<>();
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // the program's start has started ResWizard with the registry's update address and pid/vid
        server.createContext("/reswizard/update", exchange -> {
            // Reads the whole posted body: with the \A delimiter the first token runs to the end
            // of input.
            String posted = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next();
            // Logs the method, the path and whether the body carried both YOUR_PID and YOUR_VID,
            // so the expected entry is "POST /update true".
            asked.add(exchange.getRequestMethod() + " /update " + (posted.contains("YOUR_PID") && posted.contains("YOUR_VID")));
            // The answer points the download at this same server's /demo.qp.
            byte[] info = ("{\"status\":0,\"data\":{\"packageUpdateInfo\":[{\"packageId\":\"demo_android\",\"version\":2,"
                    + "\"md5\":\"bm90IGl0cyBtZDU=\",\"url\":\"" + base + "/demo.qp\"}]}}").getBytes("UTF-8");
            // The content length is sent up front as the byte count written next, and close ends
            // the exchange.
            exchange.sendResponseHeaders(200, info.length);
            exchange.getResponseBody().write(info);
            exchange.close();
        });
        server.createContext("/demo.qp", exchange -> {
            asked.add("GET /demo.qp");
            exchange.sendResponseHeaders(200, pack.length);
            exchange.getResponseBody().write(pack);
            exchange.close();
        });
        server.start();
        List<Long> downloaded = new CopyOnWriteArrayList<>();
        // Written on the observer's thread and read only after dropped.await returns, which orders
        // the write before the read.
        String[] failure = new String[1];
        CountDownLatch dropped = new CountDownLatch(1);
        // the app's requests to its placeholder hosts go to the server
        LoopbackServer.sendAppRequestsTo(server.getAddress().getPort());
        try {
            ResWizard.getInstance().addUpdateObserver(new PackageUpdateObserver() {
                @Override
                public String getObserverName() {
                    return "test";
                }

                @Override
                public void onDownloadProgress(Package pkg, long read, long total) {
                    // Only finished downloads are kept: a progress call where read equals total
                    // adds that total.
                    if (read == total) {
                        downloaded.add(total);
                    }
                }

                @Override
                public void onPackageUpdated(Package pkg, String message) {
                    failure[0] = pkg.packageId + ": " + message;
                    dropped.countDown();
                }
            });
            // the start-up sync, and the check of the installed packages it queues, go first
            CountDownLatch started = new CountDownLatch(1);
            // The latch opens only when a post2 task, posted from inside an earlier post2 task,
            // has run, so the test waits through two passes of that queue.
            QPIOUtils.post2(() -> QPIOUtils.post2(started::countDown));
            assertTrue(started.await(10, TimeUnit.SECONDS));
            ResWizard.getInstance().checkForUpdates();
            // Twenty seconds leaves room for three downloads and their checks before the package
            // is dropped.
            assertTrue(dropped.await(20, TimeUnit.SECONDS));
        } finally {
            // Stopping in finally frees the port even when a wait fails; a delay of 0 does not
            // wait for open exchanges.
            server.stop(0);
        }
        assertEquals("demo_android: has been retried 3 times", failure[0]);
        // the download's check fails (its digest is not the package's), so it is fetched three times
        assertEquals(Arrays.asList("POST /update true", "GET /demo.qp", "GET /demo.qp", "GET /demo.qp"), asked);
        // The bytes arrived in full at least once: one progress call reached the served length.
        assertTrue(downloaded.contains((long) pack.length));
        // After the third failed check, nothing is loaded under demo_android.
        assertNull(ResWizard.getInstance().getLoadedPackage("demo_android"));
    }
}
