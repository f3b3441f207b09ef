/*
 * Tests so updates against an in-process server built by soServer. After the lazy application
 * starts, its check carries the bundled vid. The answer offers vid 8010099 and its checksum, the
 * so is downloaded into the files directory, and LocalSoUpdateInfoKey appears in the default
 * shared preferences. The second test holds the check's answer on a latch until a partial file,
 * named by the MD5 of the so address, sits in the external cache. It then checks that a full 200
 * answer replaces that file. Each test points the app at its server before the start.
 */
package com.evsafen.soupdate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import com.evsafen.sdk.certificate.ConfigCenterTest;
import com.evsafen.sdk.utils.Md5Util;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class SoUpdateTest {

    @Test
    public void newerSoIsDownloadedAndItsVersionAskedNextTime() throws Exception {
        final BlockingQueue<String> checks = new ArrayBlockingQueue<>(4);
        // A latch with a count of zero never blocks, so checks are answered at once.
        HttpServer server = soServer(checks, new CountDownLatch(0));
        ConfigCenterTest.redirectTo(server.getAddress().getPort());
        try {
            // the start's ScannerBootstrap checks for a so update
            Application app = RuntimeEnvironment.getApplication();
            // The first check's query carries the bundled version: pid 20001 and vid 8010032.
            assertTrue(checks.poll(10, TimeUnit.SECONDS).startsWith("pid=20001&vid=8010032&"));
            // Polls up to 200 times at 50 ms, about 10 seconds, for the preference key that
            // appears once the update info is stored.
            for (int i = 0; i < 200 && !PreferenceManager.getDefaultSharedPreferences(app).contains("LocalSoUpdateInfoKey"); i++) {
                Thread.sleep(50);
            }
            File so = new File(app.getFilesDir(), SoUpdateManager.SO_FILE_NAME);
            assertEquals("so-bytes", new String(Files.readAllBytes(so.toPath()), "UTF-8"));

            // the downloaded so is newer than the bundled one: the next start's check asks with its version
            SoUpdateManager.checkUpdate(app);
            // With the downloaded so in place, the next check asks with vid 8010099, the version
            // the server offered.
            assertTrue(checks.poll(10, TimeUnit.SECONDS).startsWith("pid=20001&vid=8010099&"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aPartlyDownloadedSoIsReplacedWhenTheServerSendsItWhole() throws Exception {
        CountDownLatch cached = new CountDownLatch(1);
        HttpServer server = soServer(new ArrayBlockingQueue<>(4), cached);
        ConfigCenterTest.redirectTo(server.getAddress().getPort());
        try {
            // the start's check is answered once an interrupted download has left "so-" in the cache
            Application app = RuntimeEnvironment.getApplication();
            String soUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/lib.so";
            // The cache file name is the MD5 hex of the so address, which is where the downloader
            // looks for a partial file. It is written before countDown, so the check's answer
            // cannot race it.
            Files.write(new File(app.getExternalCacheDir(), Md5Util.md5Hex(soUrl)).toPath(), "so-".getBytes("UTF-8"));
            cached.countDown();
            // the server ignores the Range asked for and answers 200 with the whole so
            for (int i = 0; i < 200 && !PreferenceManager.getDefaultSharedPreferences(app).contains("LocalSoUpdateInfoKey"); i++) {
                Thread.sleep(50);
            }
            File so = new File(app.getFilesDir(), SoUpdateManager.SO_FILE_NAME);
            // Had the whole 200 body been appended to the three cached bytes, the file would read
            // so-so-bytes. Reading exactly so-bytes shows the partial file was replaced.
            assertEquals("so-bytes", new String(Files.readAllBytes(so.toPath()), "UTF-8"));
        } finally {
            server.stop(0);
        }
    }

    /**
     * Answers a version check (once release is open) with vid 8010099 at /lib.so, putting its query
     * in checks, and any other request with the so "so-bytes", whatever Range it asks for.
     */
    private static HttpServer soServer(final BlockingQueue<String> checks, final CountDownLatch release)
            throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String so = "so-bytes";
            // Only paths ending in /versionCheck count as checks; every other path gets the so
            // bytes.
            boolean check = exchange.getRequestURI().getPath().endsWith("/versionCheck");
            if (check) {
                checks.offer(exchange.getRequestURI().getQuery());
                try {
                    // Holding the handler delays the answer until release opens or 10 seconds
                    // pass. An interrupt is rethrown as IOException, the type the handler may
                    // throw.
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
            }
            byte[] body = (check ? "{\"ret\":true,\"status\":0,\"data\":{\"vid\":8010099,\"checksum\":\""
                    + Md5Util.md5Hex(so) + "\",\"updateUrl\":\"http://127.0.0.1:"
                    + exchange.getLocalAddress().getPort() + "/lib.so\"}}" : so).getBytes("UTF-8");
            // The status is always 200 and Range headers are never read, which the partial
            // download test relies on.
            exchange.getResponseHeaders().set("Content-Type", check ? "application/json" : "application/octet-stream");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }
}
