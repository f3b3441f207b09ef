package com.evsafen.sdk.uelog;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evsafen.sdk.tinker.BaseApplication;
import com.evsafen.sdk.utils.Logger;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Scanner;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
@Config(application = BaseApplication.class)
public class UeLogUploadTest {

    @Test
    public void loggedRecordsAreStoredInCutAndRollFilesAndUploaded() throws Exception {
        final BlockingQueue<String> received = new ArrayBlockingQueue<>(10);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                received.offer(new Scanner(new GZIPInputStream(exchange.getRequestBody()), "UTF-8")
                        .useDelimiter("\\A").next());
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            }
        });
        server.start();
        try {
            CRLogUploader.uploadUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/stat/app/log/v2";
            UELogHelper helper = UELogHelper.getInstance();
            assertTrue(helper instanceof CRLogUploader);

            Logger.reportError("job2", "hello-log");
            helper.flush();
            String body = null;
            for (int i = 0; i < 20 && body == null; i++) {
                // the cut-and-roll writer's next turns wait for the clock
                ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
                helper.start();
                body = received.poll(500, TimeUnit.MILLISECONDS);
            }
            assertNotNull(body);
            assertTrue(body, body.contains("\"native_key\":\"job2\"") && body.contains("hello-log"));
        } finally {
            server.stop(0);
        }
    }
}
