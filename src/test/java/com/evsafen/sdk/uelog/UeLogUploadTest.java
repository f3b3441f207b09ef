/*
 * Covers two log upload paths. In the first, the BLog implementation is selected: a reported error
 * is written at once to uelog.log in the BLog directory and later posted to /uelog/logging/upload,
 * with a LoopbackServer recording path and body. In the second, UELogHelperJSImpl keeps a saved
 * log while its static upload address is null and sends it gzipped once the address is set. That
 * static is saved and restored around the test.
 */
package com.evsafen.sdk.uelog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evsafen.sdk.blog.BLog;
import com.evsafen.sdk.certificate.ConfigCenterTest;
import com.evsafen.sdk.utils.Logger;
import com.obdetro.react.modules.LoopbackServer;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Scanner;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class UeLogUploadTest {

    @Test
    public void loggedRecordsAreWrittenToTheBLogFileAndUploaded() throws Exception {
        final BlockingQueue<String> received = new ArrayBlockingQueue<>(10);
        LoopbackServer server = new LoopbackServer()
                .record("/", received, (exchange, posted) -> exchange.getRequestURI().getPath() + "\n" + posted, 200, null);
        ConfigCenterTest.redirectTo(server.port());
        try {
            // the app selects the BLog implementation: records go to the BLog file
            assertTrue(UELogHelper.getInstance() instanceof UELogHelperBLogImpl);
            Logger.reportError("job2", "hello-log");
            // The file is read right after reportError, so the record must already be written
            // there, while the upload comes later.
            String file = new String(Files.readAllBytes(new File(BLog.getDirPath(), "uelog.log").toPath()), "UTF-8");
            assertTrue(file, file.contains("\"native_key\":\"job2\"") && file.contains("hello-log"));

            // each log interval the file is closed and BLogUpLoadImpl posts it (the app's other
            // requests reach the server too)
            String body;
            do {
                // Waits up to 30 seconds per request and skips the app's other requests. A timeout
                // fails assertNotNull instead of looping forever.
                body = received.poll(30, TimeUnit.SECONDS);
                assertNotNull(body);
            } while (!body.startsWith("/uelog/"));
            assertTrue(body, body.startsWith("/uelog/logging/upload\n") && body.contains("hello-log"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void jsLogsAreSentOnceTheUploadAddressIsSet() throws Exception {
        final BlockingQueue<String> received = new ArrayBlockingQueue<>(10);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/js-upload", exchange -> {
            // The JS upload body is gzip compressed, so it is unpacked before being read as one
            // string.
            received.offer(new Scanner(new GZIPInputStream(exchange.getRequestBody()), "UTF-8").useDelimiter("\\A").next());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        ConfigCenterTest.redirectTo(server.getAddress().getPort());
        // The original address is kept so finally can restore the static for other tests.
        String url = UELogHelperJSImpl.uploadUrl;
        try {
            // with no upload address the request cannot be built: this send fails
            UELogHelperJSImpl.uploadUrl = null;
            UELogHelperJSImpl logs = UELogHelperJSImpl.create(RuntimeEnvironment.getApplication());
            logs.saveRnxMessage("js-log");
            // This send is expected to fail without throwing, leaving the saved log for a later
            // send.
            logs.sendLogs();
            // once the address is set, the next sends upload the log (after the app's older ones)
            UELogHelperJSImpl.uploadUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/js-upload";
            logs.sendLogs();
            String body;
            do {
                body = received.poll(30, TimeUnit.SECONDS);
                assertNotNull(body);
            } while (!body.contains("js-log"));
        } finally {
            UELogHelperJSImpl.uploadUrl = url;
            server.stop(0);
        }
    }
}
